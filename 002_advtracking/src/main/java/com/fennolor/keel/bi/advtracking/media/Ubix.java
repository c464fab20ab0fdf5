/*
 * Handles clicks and conversion uploads for the Ubix ad channel. processClick stamps each click
 * with server time and a log id, maps os codes "1" and "2" to Android and iOS, hashes CAIDs with
 * Util.md5, writes the click to the BI log and, for iOS and Android, sends it to the project's
 * Kafka click topic for attribution. uploadConversion reports a mapped event by HTTP GET to the
 * per-event callback URL from uploadInfo, naming the device id type the attribution matched. No
 * configuration is read, and all failures are logged, never thrown.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.DeviceInfoEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.UbixConversionEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.UbixClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.UbixConversionResponse;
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
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * ubix广告
 */
@Service
public class Ubix implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(Ubix.class);

    @Autowired
    AttributionManager attributionManager;

    @Autowired
    KafkaManager kafkaManager;

    @Autowired
    BiLogManager biLogManager;

    /**
     * Ubix needs no configuration: the callback URL comes with each conversion.
     */
    @Override
    public void init(Element ele) {

    }

    @Override
    public void init(String projectId, Element ele) {

    }

    /**
     * PC clicks are accepted and dropped without logging or forwarding.
     */
    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {

    }

    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        // Any exception below is caught and logged at the end, so a bad click is dropped; a BI log
        // already written stays written.
        try {
            //ubix的ts是毫秒，需要转为秒
            clickImpressionDTO.setTs(clickImpressionDTO.getTs() / 1000L);
            // eventTime is the server's current time in seconds, used for log time, event time and
            // the entity's ts and tsDate, not the click's own ts.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");

            // The log id must be set before the BI log record is built, and it is reused as the
            // Kafka key suffix.
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());
            // 填充平台参数
            if ("1".equals(clickImpressionDTO.getOs())) {
                // Ubix uses "1" for Android and "2" for iOS, the same mapping platformNum uses;
                // any other os, including null, becomes UNKNOWN.
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("2".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());

                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    // The caid parameter is URL-decoded as UTF-8, then parsed as a JSON list of
                    // IOSCaid entries; null or an empty list leaves caid1 and caid2 unset.
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {
                    });
                    if (caidList != null && !caidList.isEmpty()) {
                        //降序
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        //最新版本号
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid());
                        // After the descending sort, index 0 is the highest version and index 1
                        // the next. The raw caid value is kept on the DTO, unlike the MD5 field,
                        // so the BI log carries plain CAIDs.
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid());
                        }
                    }
                }
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            //记录到bi日志
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;
            //保存到mongo点击表
            UbixClickEntity entity = new UbixClickEntity();
            // The copy runs first so the setters that follow override the copied ts, caid1, caid2,
            // idfa and oaid values.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    // CAIDs are hashed with Util.md5 only on the entity sent to Kafka; blank
                    // values are left as copied.
                    entity.setCaid1(Util.md5(clickImpressionDTO.getCaid1()));
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(Util.md5(clickImpressionDTO.getCaid2()));
                }
                // The test reads the raw idfa, but the value stored is idfa_md5; an idfa equal to
                // the excluded literal leaves idfa as copied.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa()) &&
                        !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
                // The booking flag chooses between the booking and regular iOS click tables.
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                // The oaid test ignores case, while the idfa test above is case-sensitive; the
                // stored value is oaid_md5.
                if (StringUtils.hasText(clickImpressionDTO.getOaid()) &&
                        !"00000000-0000-0000-0000-000000000000".equalsIgnoreCase(clickImpressionDTO.getOaid())) {
                    entity.setOaid(clickImpressionDTO.getOaid_md5());
                }
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK;
            }

            // Only iOS and Android clicks set mongoTable, so UNKNOWN clicks reach only the BI log.
            if (mongoTable != null) {
                // The producer is found by project id; if none exists the click is logged and
                // dropped. The key is table name, hyphen and log id, and the value is the entity
                // JSON.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
                }
            }
        } catch (Exception e) {
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }
    }

    /**
     * Web conversions are not reported for this channel.
     */
    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {

    }

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // Events that UbixConversionEnum does not map return before any request.
        UbixConversionEnum conversionEnum = UbixConversionEnum.getCodeByZlEvent(zlEvent.getEventName());
        if (conversionEnum == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            // The upload URL is the callback stored with the attributed click, not a configured
            // endpoint; ct carries the event time and et the mapped code.
            String url = uploadInfo.getCallback();
            Map<String, Object> params = new HashMap<>();
            params.put("ct", zlEvent.getEventTime());
            params.put("et", conversionEnum.getCode());

            // The attribution device field picks the mit type code and the mid value: for example
            // an OAID attribution sends mit=3 with the event's oaid, and IPUA sends mit=4 with an
            // empty mid.
            DeviceInfoEnum deviceInfo = DeviceInfoEnum.getEnumByField(uploadInfo.getAttributionDeviceInfo());
            //id类型：1-idfa,2-imei,3-oaid,4-ipua,5-caid,0-未知
            switch (deviceInfo) {
                case IDFA:
                    params.put("mit", "1");
                    params.put("mid", zlEvent.getIdfa());
                    break;
                case IMEI:
                    params.put("mit", "2");
                    params.put("mid", zlEvent.getImei());
                    break;
                case OAID:
                    params.put("mit", "3");
                    params.put("mid", zlEvent.getOaid());
                    break;
                case IPUA:
                    params.put("mit", "4");
                    params.put("mid", "");
                    break;
                // Both CAID cases send the single caid from uploadInfo, URL-encoded as UTF-8,
                // rather than a per-slot value.
                case CAID1:
                case CAID2:
                    params.put("mit", "5");
                    //The caid field type is string and needs to be URL encoded.
                    params.put("mid", URLEncoder.encode(uploadInfo.getCaid(), "UTF-8"));
                    break;
                // Any other device type returns here, so no request is sent.
                default:
                    // 如果没有上述匹配的归因信息，不上报
                    params.put("mit", "0");
                    params.put("mid", "");
                    return;
            }
            // For the PAY event with a non-blank amount, purchase_amount is a plain integer
            // parameter; a non-integer amount throws, is caught below, and nothing is sent.
            if (UbixConversionEnum.PAY.getEvent().equals(zlEvent.getEventName()) &&
                    StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                params.put("purchase_amount", Integer.valueOf(zlEvent.getCurrencyAmount()));
            }
            String response = HttpUtil.get(url, params, null);
            UbixConversionResponse conversionResponse = JsonUtil.jsonToObject(response, UbixConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}",
                        url, params, response, zlEvent.getLogId());
                return;
            }
            // Only statusCode 0 counts as success; other codes are logged with msg and ret, and
            // the upload is not retried.
            if (conversionResponse.getStatusCode() != 0) {
                log.error("[uploadConversion] upload conversion failed,code={},msg={},ret={},url={},params={},eventLogId={}",
                        conversionResponse.getStatusCode(), conversionResponse.getMsg(), conversionResponse.getRet(), url, params, zlEvent.getLogId());
                return;
            }
            // The success log has no amount, unlike the other channel's log.
            log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={}",
                    projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId());
        } catch (Exception e) {
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    /**
     * Mirrors processClick: "1" is Android, "2" is iOS, anything else UNKNOWN.
     */
    @Override
    public int platformNum(String os) {
        if ("1".equals(os)) {
            return PlatformEnum.ANDROID.getCode();
        }
        if ("2".equals(os)) {
            return PlatformEnum.IOS.getCode();
        }
        return PlatformEnum.UNKNOWN.getCode();
    }
}
