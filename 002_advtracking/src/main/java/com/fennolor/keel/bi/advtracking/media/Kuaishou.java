/*
 * Handles another ad media source's click callbacks and conversion postbacks as a Spring
 * `AdvTrackingProcess` service. `processClick` turns the media's millisecond timestamp into
 * seconds, stamps server time and a BI log id, and picks a platform from `os`. It URL-decodes
 * names and the caid JSON, then writes a BI click log line. It sends a `KuaishouClickEntity` to
 * the project's Kafka click producer, routed to a booking or regular table. `uploadConversion`
 * sends the event time, conversion code and, for payments, an amount in yuan to the click's
 * callback URL and checks the result code. Failures inside either try block are logged, not
 * rethrown.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.KuaishouConversionEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.KuaishouClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.KuaishouConversionResponse;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DecimalUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.ReflectUtil;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;

import java.net.URLDecoder;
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
 * 快手
 *
 */

@Service
public class Kuaishou implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(Kuaishou.class);

    @Autowired
    AttributionManager attributionManager;
    /**
     * Supplies the Kafka click producer per project id, used only for Android or iOS clicks.
     */
    @Autowired
    KafkaManager kafkaManager;
    /**
     * Issues the log id that tags each click and writes the BI click log line.
     */
    @Autowired
    BiLogManager biLogManager;

    @Override
    public void init(Element ele) {
    }

    @Override
    public void init(String projectId, Element ele) {
    }

    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {
    }

    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        // A single try block means any decoding, JSON or lookup failure drops the click after
        // logging it.
        try {
            // The media sends `ts` in milliseconds; dividing by 1000 keeps seconds, so
            // 1700000000123 becomes 1700000000.
            clickImpressionDTO.setTs(clickImpressionDTO.getTs()/1000);
            // Server time in seconds drives the log fields and the entity's `ts` and `tsDate`,
            // separately from the media's `ts`.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            // Needed by the entity on every platform, so it is computed before branching.
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());
            // Exact, case-sensitive match: "0" is Android and "1" is iOS; anything else, null
            // included, gives `UNKNOWN`.
            if ("0".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("1".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
                // caid
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    // Here the decoded caid is a JSON array of `IOSCaid` objects, not the
                    // underscore format; JSON that does not parse gives null and is skipped.
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {
                    });
                    if (caidList != null && !caidList.isEmpty()) {
                        // Highest version first, so the newest entry's `KenyId_MD5` becomes
                        // `caid1` and the next becomes `caid2`; later entries are unused.
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        clickImpressionDTO.setCaid1(caidList.get(0).getKenyId_MD5());
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getKenyId_MD5());
                        }
                    }
                }
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            // Campaign, ad group and creative names arrive URL-encoded; decoding them first puts
            // readable text in both the BI log and the Kafka entity.
            if (StringUtils.hasText(clickImpressionDTO.getCampaign_name())) {
                clickImpressionDTO.setCampaign_name(URLDecoder.decode(clickImpressionDTO.getCampaign_name(), "UTF-8"));
            }
            if (StringUtils.hasText(clickImpressionDTO.getAdgroup_name())) {
                clickImpressionDTO.setAdgroup_name(URLDecoder.decode(clickImpressionDTO.getAdgroup_name(), "UTF-8"));
            }
            if (StringUtils.hasText(clickImpressionDTO.getCreative_name())) {
                clickImpressionDTO.setCreative_name(URLDecoder.decode(clickImpressionDTO.getCreative_name(), "UTF-8"));
            }
            // 写点击日志BI日志
             String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO,ClickImpressionDTO.class);
             // Written before the platform check on the Kafka side, so unknown-platform clicks
             // still reach the BI log.
             biLogManager.writeClickBiLog(content);

            // 发送点击数据到Kafka
            MongoTableEnum mongoTable = null;
            KuaishouClickEntity entity = new KuaishouClickEntity();
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            // Replaces the copied `ts` with the server receive time in seconds.
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    // The caid values already hold the media's `KenyId_MD5` field, so they are
                    // stored without further hashing.
                    entity.setCaid1(clickImpressionDTO.getCaid1());
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(clickImpressionDTO.getCaid2());
                }
                // A missing idfa hash and one fixed hash value are skipped; any other is
                // lower-cased so that case differences cannot split one device into two values.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5()) && !"9f89c84a559f573636a47ff8daed0d33".equalsIgnoreCase(clickImpressionDTO.getIdfa_md5())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5().toLowerCase());
                }

                // The booking flag routes the click to the booking table for its platform instead
                // of the regular click table.
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                // The oaid hash from the media is stored unchanged.
                entity.setOaid(clickImpressionDTO.getOaid_md5());

                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK;
            }

            // Null only for an unknown platform, which skips Kafka entirely.
            if (mongoTable != null) {
                // A null `pid` throws here and is caught below.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                    return;
                }

                // The key is the table name, a dash, then the log id.
                topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
            }
        } catch (Exception e) {
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }
    }

    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {
    }

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // 转化事件枚举
        KuaishouConversionEnum conversionEnum = KuaishouConversionEnum.getCodeByZlEvent(zlEvent.getEventName());
        // Unmapped event names return before any request is built.
        if (conversionEnum == null) {
            return;
        }

        try {
            String projectId = zlEvent.getProjectId();
            // 参数组装
            String url = uploadInfo.getCallback();
            Map<String, Object> params = new HashMap<>();
            // `receiveTime` is a string of seconds, sent as milliseconds: "1700000000" becomes
            // 1700000000000; a non-numeric value lands in the catch block.
            params.put("event_time", DateUtil.secondToMillis(Integer.parseInt(zlEvent.getReceiveTime())));
            params.put("event_type", conversionEnum.getCode());
            // 付费金额处理
            if (KuaishouConversionEnum.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                // 金额由分转换为元，保留两位小数
                params.put("purchase_amount", DecimalUtil.doubleKeepTwoNumber(Long.parseLong(zlEvent.getCurrencyAmount()) * 1.0 / 100));
            }

            // 发送请求
            String response = HttpUtil.get(url, params, null);
            // A body that does not parse gives null, which is logged with the raw response.
            KuaishouConversionResponse conversionResponse = JsonUtil.jsonToObject(response, KuaishouConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}", url, params, response, zlEvent.getLogId());
                return;
            }
            // Success requires `result` to equal 1; anything else is logged with `error_msg` and
            // the upload counts as failed.
            if (conversionResponse.getResult() != 1) {
                log.error("[uploadConversion] upload conversion failed,code={},msg={},url={},params={},eventLogId={}", conversionResponse.getResult(), conversionResponse.getError_msg(), url, params, zlEvent.getLogId());
                return;
            }


            // The event name appears twice, as both `conversionName` and `eventName`.
            log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",
                    projectId,
                    zlEvent.getEventName(),
                    zlEvent.getDeviceId(),
                    zlEvent.getEventName(),
                    zlEvent.getLogId(),
                    zlEvent.getCurrencyAmount());
        } catch (Exception e) {
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
    }

    @Override
    public int platformNum(String os) {
        // Case-sensitive like `processClick`; any value other than "0" or "1", null included,
        // returns the literal 0.
        if ("0".equals(os)) {
            return PlatformEnum.ANDROID.getCode();
        }
        if ("1".equals(os)) {
            return PlatformEnum.IOS.getCode();
        }
        return 0;
    }
}
