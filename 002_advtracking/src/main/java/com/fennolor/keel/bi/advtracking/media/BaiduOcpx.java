/*
 * Tracks mobile ad clicks and sends conversion callbacks for the channel registered as the bean
 * "baidu_ocpx". processClick fills an incoming click with server timestamps, a log id and a
 * platform code. For iOS it also adds CAIDs decoded from a JSON list. It then writes the click to
 * the BI log and publishes an entity with MD5-hashed identifiers to the project's Kafka click
 * producer. uploadConversion maps an in-app event to a conversion type, fills the placeholders in
 * the stored callback URL, appends the join type and an MD5 signature, and sends the URL with HTTP
 * GET. Both methods log and swallow exceptions, so callers get no failure signal.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.BaiduSearchConversionEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.DeviceInfoEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.BaiduOcpxClickEntity;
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
 * Its logic matches the search-channel processor, except that clicks always go to the plain click
 * tables and never to the booking ones.
 */
@Service("baidu_ocpx")
public class BaiduOcpx implements AdvTrackingProcess {
    private static final Logger log = LoggerFactory.getLogger(BaiduOcpx.class);

    @Autowired
    AttributionManager attributionManager;

    /**
     * Supplies the per-project Kafka producer that processClick publishes to; when no producer
     * exists, the click is only logged.
     */
    @Autowired
    KafkaManager kafkaManager;

    /**
     * Issues the log id stamped on each click and writes the BI log line.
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
            // Integer division turns a millisecond ts into seconds, e.g. 1234567 becomes 1234; the
            // entity later takes eventTime instead of this value.
            clickImpressionDTO.setTs(clickImpressionDTO.getTs() / 1000);
            // eventTime is the server's current time in seconds and feeds logTime, eventTime, and
            // the entity's ts and tsDate, so all four agree.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE,
                DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            // The timezone label is a fixed string set apart from Constant.DEFAULT_TIMEZONE, which
            // only drives the logTime formatting.
            clickImpressionDTO.setDTimezone("UTC+0800");
            // The log id must be set before the entity copy and the Kafka send, because it is
            // copied into the entity and forms part of the message key.
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            // ipua is built from the raw ip and ua and is stored on the entity below.
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());
            // os "2" maps to Android and "1" to iOS; any other value, null included, gives
            // UNKNOWN, which later means nothing is sent to Kafka.
            if ("2".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("1".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    // caid arrives as URL-encoded JSON; a decode or parse exception falls to the
                    // outer catch and drops the whole click, BI log included.
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {
                    });
                    if (caidList != null && !caidList.isEmpty()) {
                        // 根据caid版本降序
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        // After the sort, the highest version's caid fills caid1 and the next
                        // fills caid2, e.g. versions 1 and 2 give caid1 from version 2; further
                        // entries are ignored, and with one entry caid2 stays unset.
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid());
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid());
                        }
                    }
                }
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            // The BI log line is written for every platform, UNKNOWN included, before the Kafka
            // step decides whether to publish.
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);
            MongoTableEnum mongoTable = null;
            BaiduOcpxClickEntity entity = new BaiduOcpxClickEntity();
            // The copy runs after all DTO enrichment so the entity inherits platform, log id and
            // caids; the setters below then overwrite copied values.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            // For iOS the raw caids are replaced by their MD5 values. The IDFA field takes the
            // DTO's idfa_md5 only when the raw idfa has text and differs from the fixed zero
            // string.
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
                mongoTable = MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                // Android stores only the MD5 OAID in this branch.
                entity.setOaid(clickImpressionDTO.getOaid_md5());
                mongoTable = MongoTableEnum.ANDROID_CLICK;
            }
            // mongoTable stays null for UNKNOWN platforms, so those clicks are logged but never
            // published.
            if (mongoTable != null) {
                TopicProducer topicProducer = kafkaManager
                    .getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The message key is the table name, a hyphen and the log id, e.g. name T with
                    // log id 42 gives T-42; the value is the entity as JSON.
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
        // Events with no mapped conversion type return before the try, so an exception thrown by
        // this lookup is not caught here.
        BaiduSearchConversionEnum conversionEnum = BaiduSearchConversionEnum.getCodeByZlEvent(zlEvent.getEventName());
        if (conversionEnum == null) {
            // 无需发送回传
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            String url = uploadInfo.getCallback();
            // The callback is expected to hold {{ATYPE}} and {{AVALUE}} placeholders, and replace
            // leaves it unchanged if they are absent; only PAY sends the event's currency amount,
            // and every other type sends 0.
            url = url.replace("{{ATYPE}}", conversionEnum.getCode());
            if (BaiduSearchConversionEnum.PAY.equals(conversionEnum)) {
                url = url.replace("{{AVALUE}}", zlEvent.getCurrencyAmount());
            } else {
                url = url.replace("{{AVALUE}}", "0");
            }
            // join_type names the identifier that won attribution: both CAID slots share caid, and
            // IPUA maps to ip. An unlisted identifier logs the error and skips the upload.
            DeviceInfoEnum deviceInfo = DeviceInfoEnum.getEnumByField(uploadInfo.getAttributionDeviceInfo());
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
            // The sign is the MD5 of the full URL built so far plus the secret key, so it must
            // come after every other parameter and be appended last; e.g. URL U with key K gives
            // sign=md5(UK).
            String sign = Util.md5(url + uploadInfo.getSecretKey());
            url += "&sign=" + sign;
            String response = HttpUtil.get(url, null, null);
            BaiduSearchConversionResponse conversionResponse = JsonUtil.jsonToObject(response,
                BaiduSearchConversionResponse.class);
            // A null parse result and a non-zero error code are each logged with the URL and end
            // the call; only error code 0 counts as success.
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
            log.info("[uploadConversion] upload conversion success,projectId={},deviceId={},"
                    + "eventName={},eventLogId={},payAmount={}", projectId, zlEvent.getDeviceId(),
                zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
        } catch (Exception e) {
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    @Override
    public void uploadPcConversion(final MediaPcConversionUploadInfo uploadInfo, final ZlinappeventDTO zlEvent) {

    }

    /**
     * Uses the same os-to-platform mapping as processClick: "2" gives Android, "1" gives iOS, and
     * anything else gives UNKNOWN.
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
