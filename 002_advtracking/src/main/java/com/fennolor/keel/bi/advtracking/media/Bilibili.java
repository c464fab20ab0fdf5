/*
 * Handles one ad media's click callbacks and its in-app conversion uploads. processClick stamps
 * each incoming click with server time, a log id and a platform code taken from os, and picks the
 * top two iOS caids. It writes a BI click log line, then builds a click entity and sends it as
 * JSON to the project's Kafka click producer, keyed by target table name and log id.
 * uploadConversion maps an in-app event name to a conversion type and reports it by HTTP GET to
 * the callback URL in the upload info. Errors inside the try blocks are logged, not rethrown.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.BilibiliConversionEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.BilibiliClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.BilibiliConversionResponse;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.LastClickInfo;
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
import java.util.ArrayList;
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
 * Spring singleton that also implements UnionChannelTrackingProcess; on Android the union check in
 * processClick sends clicks to separate union tables.
 */
@Service
public class Bilibili implements AdvTrackingProcess, UnionChannelTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(Bilibili.class);

    /**
     * Decides whether a project counts as a union-media platform for this media, which selects the
     * union Android click tables.
     */
    @Autowired
    AttributionManager attributionManager;

    /**
     * Supplies the per-project Kafka click producer; processClick treats a null result as no
     * producer for that project.
     */
    @Autowired
    KafkaManager kafkaManager;

    /**
     * Issues the log id used by both the BI click log and the Kafka message key, and writes the
     * click log line.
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

        try {
            // Integer division by 1000, e.g. 5123 becomes 5; this value reaches only the BI log,
            // because the entity ts is overwritten with server time below.
            clickImpressionDTO.setTs(clickImpressionDTO.getTs() / 1000);

            // Server receive time in seconds; eventTime, logTime and the entity ts all come from
            // it, so they agree with each other.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE,
                    DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            // Must be set before the BI log is written and before the Kafka key is built, because
            // both read it.
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            // Built from the raw ip and ua, and stored only on the entity, not in the BI log.
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            // os "0" maps to Android, "1" to iOS, and anything else, including null, to unknown,
            // which is the same mapping platformNum uses.
            if ("0".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("1".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
                // url编码的 "版本_caid" 逗号分隔列表，取版本最大的两个
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    // Example: the decoded text "1_aaa,2_bbb" gives two entries, and the sort puts
                    // version "2" first, so caid1 = bbb and caid2 = aaa.
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = new ArrayList<>();

                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(caid)) {
                        String[] split1 = caid.split(",");
                        for (String split1String : split1) {
                            // Only the first two underscore parts are used: an item without an
                            // underscore is skipped, and any parts after the second are ignored.
                            String[] split2 = split1String.split("_");
                            if (split2.length > 1) {
                                IOSCaid iosCaid = new IOSCaid();
                                iosCaid.setVersion(split2[0]);
                                iosCaid.setCaid(split2[1]);
                                caidList.add(iosCaid);
                            }
                        }
                    }
                    if (!caidList.isEmpty()) {
                        // Versions compare as strings in reverse natural order, so the greatest
                        // version text comes first.
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid());
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid());
                        }
                    }
                }
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            // The BI log is written from the DTO before the entity exists, so it carries the plain
            // caid values, while the entity below gets their MD5.
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;
            BilibiliClickEntity entity = new BilibiliClickEntity();
            // The copy runs first, so the ts, tsDate and ipua set afterwards replace whatever it
            // brought over.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);

            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    // Only the entity's caid fields are hashed; caid1 and caid2 on the DTO keep
                    // their plain values.
                    entity.setCaid1(Util.md5(clickImpressionDTO.getCaid1()));
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(Util.md5(clickImpressionDTO.getCaid2()));
                }
                // 排除无效的 idfa md5
                if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5())
                        && !"9f89c84a559f573636a47ff8daed0d33".equalsIgnoreCase(clickImpressionDTO.getIdfa_md5())) {
                    // Stored exactly as received; the comparison with the excluded value ignores
                    // case, but the stored value keeps its own case.
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
                // The booking flag picks the booking table or the regular one; the chosen table
                // reaches Kafka only through the message key.
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                entity.setOaid(clickImpressionDTO.getOaid_md5());
                // A null pid throws here and lands in the catch, so the click is already in the BI
                // log but is never sent to Kafka.
                if (attributionManager.isUnionMediaPlatform(clickImpressionDTO.getPid().toString(), MediaEnum.BILIBILI.getCode())) {
                    mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_UNION_BOOKING_CLICK : MongoTableEnum.ANDROID_UNION_CLICK;
                } else {
                    mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK;
                }
            }

            // Unknown platforms leave mongoTable null, so those clicks appear only in the BI log
            // and nothing goes to Kafka.
            if (mongoTable != null) {
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // Key is the table name, a hyphen and the log id; the value is the whole
                    // entity serialized as JSON.
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
                }
            }
        } catch (Exception e) {
            // Failures, including a bad caid encoding, are logged together with the DTO; steps
            // already done, such as the BI log write, are not undone.
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }

    }

    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {

    }

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

        // Runs outside the try, so an exception here reaches the caller; events with no mapping
        // return quietly without any upload.
        BilibiliConversionEnum conversionEnum = BilibiliConversionEnum.getCodeByZlEvent(zlEvent.getEventName());
        if (conversionEnum == null) {
            return;
        }

        try {
            String projectId = zlEvent.getProjectId();
            // The callback URL is passed to HttpUtil.get together with the parameter map built
            // below.
            String url = uploadInfo.getCallback();
            Map<String, Object> params = new HashMap<>();

            // conv_time is the event's own time, passed on without conversion.
            params.put("conv_time", zlEvent.getEventTime());
            params.put("conv_type", conversionEnum.getCode());

            // conv_value is sent only for the pay conversion, and only when an amount is present.
            if (BilibiliConversionEnum.PAY.getEvent().equals(zlEvent.getEventName())
                    && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                // 支付价值，原样上传
                params.put("conv_value", zlEvent.getCurrencyAmount());
            }

            String response = HttpUtil.get(url, params, null);
            // A null result is handled below by logging the raw response text and returning.
            BilibiliConversionResponse conversionResponse = JsonUtil.jsonToObject(response, BilibiliConversionResponse.class);

            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}",
                        url, params, response, zlEvent.getLogId());
                return;
            } else if (conversionResponse.getCode() != 0) {
                log.error("[uploadConversion] upload conversion failed,code={},msg={},url={},params={},eventLogId={}",
                        conversionResponse.getCode(), conversionResponse.getMsg(), url, params, zlEvent.getLogId());
                return;
            }

            // The event name is logged twice, once as conversionName and once as eventName.
            log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",
                    projectId,
                    zlEvent.getEventName(),
                    zlEvent.getDeviceId(),
                    zlEvent.getEventName(),
                    zlEvent.getLogId(),
                    zlEvent.getCurrencyAmount()
            );

        } catch (Exception e) {
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }

    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    @Override
    public int platformNum(String os) {
        if ("0".equals(os)) {
            return PlatformEnum.ANDROID.getCode();
        } else if ("1".equals(os)) {
            return PlatformEnum.IOS.getCode();
        } else {
            return PlatformEnum.UNKNOWN.getCode();
        }
    }

    @Override
    public boolean attributionTiming(DeviceactiveDTO deviceactiveDTO) {
        // Returns true for every device-active record without reading it.
        return true;
    }

    @Override
    public LastClickInfo getAttributionInfo(DeviceactiveDTO deviceactiveDTO) {
        // Returns null for every device-active record, so no last-click info comes from this
        // media.
        return null;
    }

}
