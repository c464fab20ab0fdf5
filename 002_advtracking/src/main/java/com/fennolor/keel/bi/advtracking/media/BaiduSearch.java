/*
 * Handles mobile click tracking and conversion callbacks for the channel registered as the bean
 * "baidu_search". processClick stamps each click with server time, a log id and a platform code,
 * and pulls up to two CAIDs from a URL-encoded JSON list on iOS. It writes the BI log line, then
 * builds an entity with MD5 identifiers and sends it to the project's Kafka producer, keyed by a
 * table that depends on platform and the booking flag. uploadConversion turns a mapped in-app
 * event into a signed GET on the click's callback URL and checks the returned error code. Failures
 * in either path are only logged and never rethrown.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.BaiduSearchConversionEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.DeviceInfoEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.BaiduSearchEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.BaiduSearchConversionResponse;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.ReflectUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;

import java.net.URLDecoder;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Its behaviour matches the oCPX processor except for the booking-aware choice of click table.
 */
@Service("baidu_search")
public class BaiduSearch implements AdvTrackingProcess {
    private static final Logger log = LoggerFactory.getLogger(BaiduSearch.class);

    @Autowired
    AttributionManager attributionManager;

    /**
     * Looked up per project id when publishing clicks; a null producer ends the click after an
     * error log.
     */
    @Autowired
    KafkaManager kafkaManager;

    /**
     * Provides each click's log id and receives its BI log line.
     */
    @Autowired
    BiLogManager biLogManager;

    @Override
    public void init(final Element ele) {

    }

    @Override
    public void init(final String projectId, final Element ele) {

    }

    @Override
    public void processPcClick(final PcClickDTO pcClickDTO) {
        // Pc端不接入
    }

    @Override
    public void processClick(final ClickImpressionDTO clickImpressionDTO) {
        try {
            // ts is reduced from milliseconds to seconds by integer division, e.g. 9876543 becomes
            // 9876; the published entity uses eventTime instead.
            clickImpressionDTO.setTs(clickImpressionDTO.getTs() / 1000);
            // One server-side seconds value is reused for logTime, eventTime, ts and tsDate, which
            // keeps them consistent.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE,
                DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            // Setting the log id first matters because the bean copy carries it into the entity
            // and the Kafka key is built from it.
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            // The ip and ua combination is computed once and saved on the entity as ipua.
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());
            // The os code chooses the platform: "2" Android, "1" iOS, and any other value or null
            // gives UNKNOWN, which skips publishing.
            if ("2".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("1".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    // A failure to decode or parse the caid JSON is caught by the outer handler,
                    // so neither the BI log nor Kafka sees the click.
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {
                    });
                    if (caidList != null && !caidList.isEmpty()) {
                        // 根据caid版本降序
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        // With versions sorted high to low, element 0 becomes caid1 and element 1
                        // becomes caid2; e.g. versions 3, 1 and 2 give caid1 from 3 and caid2 from
                        // 2, and version 1 is dropped.
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid());
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid());
                        }
                    }
                }
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            // BI logging happens for every click whose enrichment succeeded, even when no table is
            // chosen below.
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);
            MongoTableEnum mongoTable = null;
            BaiduSearchEntity entity = new BaiduSearchEntity();
            // Enrichment must finish before this copy, since the entity takes its platform, log id
            // and caids from the DTO; the setters after it override the copied values.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            // iOS entities carry MD5 caids, and idfa_md5 only when the raw idfa is non-blank and
            // not the fixed zero string.
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    entity.setCaid1(Util.md5(clickImpressionDTO.getCaid1()));
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(Util.md5(clickImpressionDTO.getCaid2()));
                }
                if (StringUtils.hasText(clickImpressionDTO.getIdfa()) &&
                    !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
                // The booking flag sends iOS clicks to the booking click table, otherwise to the
                // plain iOS table.
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.IOS_BOOKING_CLICK :
                    MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                // Android entities get only the MD5 OAID, and the same booking flag picks between
                // the two Android tables.
                entity.setOaid(clickImpressionDTO.getOaid_md5());
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_BOOKING_CLICK :
                    MongoTableEnum.ANDROID_CLICK;
            }
            // UNKNOWN platforms leave mongoTable null, so their clicks reach only the BI log.
            if (mongoTable != null) {
                TopicProducer topicProducer = kafkaManager
                    .getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The Kafka key joins the table name and the log id with a hyphen, e.g. table
                    // A with log 7 gives A-7; the payload is the entity serialised to JSON.
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(),
                        JsonUtil.objectToJson(entity));
                }
            }
        } catch (Exception e) {
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }
    }

    @Override
    public void uploadWebConversion(final WebEventDTO webEvent) {
        // TODO web活动
    }

    @Override
    public void uploadConversion(final MediaConversionUploadInfo uploadInfo, final ZlinappeventDTO zlEvent) {
        // An unmapped event name returns before the try block, so nothing is sent and a lookup
        // exception would propagate.
        BaiduSearchConversionEnum conversionEnum = BaiduSearchConversionEnum.getCodeByZlEvent(zlEvent.getEventName());
        if (conversionEnum == null) {
            // 无需发送回传
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            String url = uploadInfo.getCallback();
            // The {{ATYPE}} placeholder takes the conversion code, and {{AVALUE}} takes the
            // currency amount for PAY and 0 for any other type.
            url = url.replace("{{ATYPE}}", conversionEnum.getCode());
            if (BaiduSearchConversionEnum.PAY.equals(conversionEnum)) {
                url = url.replace("{{AVALUE}}", zlEvent.getCurrencyAmount());
            } else {
                url = url.replace("{{AVALUE}}", "0");
            }
            DeviceInfoEnum deviceInfo = DeviceInfoEnum.getEnumByField(uploadInfo.getAttributionDeviceInfo());
            // The appended join_type reflects the attributing identifier; CAID1 and CAID2 both
            // send caid, and IPUA sends ip. Any other value logs and abandons the upload.
            switch (deviceInfo) {
                case IMEI:
                    url += "&join_type=imei";
                    break;
                case OAID:
                    url += "&join_type=oaid";
                    break;
                case ANDROIDID:
                    url += "&join_type=android_id";
                    break;
                case IDFA:
                    url += "&join_type=idfa";
                    break;
                case CAID1:
                case CAID2:
                    url += "&join_type=caid";
                    break;
                case IPUA:
                    url += "&join_type=ip";
                    break;
                default:
                    log.error(
                        "[uploadConversion] unknown attribution device info,attributionDeviceInfo={},uploadInfo={},zlEvent={}",
                        uploadInfo.getAttributionDeviceInfo(), uploadInfo, zlEvent);
                    return;
            }
            // The signature covers the URL including join_type plus the secret key, so it must be
            // computed after the last other parameter and appended at the very end.
            String sign = Util.md5(url + uploadInfo.getSecretKey());
            url += "&sign=" + sign;
            String response = HttpUtil.get(url, null, null);
            BaiduSearchConversionResponse conversionResponse = JsonUtil.jsonToObject(response,
                BaiduSearchConversionResponse.class);
            // A null parse result ends the call with an error log; a non-zero error code is logged
            // with its message, and only code 0 reaches the success log.
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},response={},eventLogId={}", url,
                    response, zlEvent.getLogId());
                return;
            }
            if (conversionResponse.getErrorCode().intValue() != 0) {
                log.error("[uploadConversion] upload conversion failed,code={},msg={},url={},eventLogId={}",
                    conversionResponse.getErrorCode(), conversionResponse.getErrorMsg(), url, zlEvent.getLogId());
                return;
            }
            log.info("[uploadConversion] upload conversion success,projectId={},deviceId={},eventName={}"
                    + ",eventLogId={},payAmount={}", projectId, zlEvent.getDeviceId(),
                zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
        } catch (Exception e) {
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    @Override
    public void uploadPcConversion(final MediaPcConversionUploadInfo uploadInfo, final ZlinappeventDTO zlEvent) {

    }

    /**
     * Mirrors the os handling in processClick, returning the Android, iOS or UNKNOWN platform
     * code.
     */
    @Override
    public int platformNum(final String os) {
        if ("2".equals(os)) {
            return PlatformEnum.ANDROID.getCode();
        } else if ("1".equals(os)) {
            return PlatformEnum.IOS.getCode();
        }
        return PlatformEnum.UNKNOWN.getCode();
    }
}
