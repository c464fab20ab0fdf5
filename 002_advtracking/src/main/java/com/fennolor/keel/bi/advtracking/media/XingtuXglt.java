/*
 * Handles clicks and in-app conversions for the media bean named xingtu_xglt. processClick stamps
 * the incoming click DTO with time, log id and log type, derives its platform from os, and for iOS
 * picks the two newest caid hashes from a URL-encoded JSON list. It then writes a BI log line and
 * sends a click entity as JSON through the project's Kafka click producer. uploadConversion maps
 * an event name to a conversion and reports it with a GET to the URL stored by init(Element), so
 * init must run first. processClick logs and swallows any exception, and uploadConversion does the
 * same for everything after the conversion lookup.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.XingtuXgltConversion;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.XingtuXgltClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.XingtuXgltConversionResponse;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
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
 * The explicit bean name replaces Spring's default name derived from the class, so any lookup by
 * name must use xingtu_xglt.
 */
@Service("xingtu_xglt")
public class XingtuXglt implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(XingtuXglt.class);

    @Autowired
    AttributionManager attributionManager;
    @Autowired
    KafkaManager kafkaManager;
    @Autowired
    BiLogManager biLogManager;


    /**
     * Base URL for conversion GETs; it stays null until init(Element) runs, and dom4j also returns
     * null when the element has no conversion_upload_url attribute.
     */
    String conversionUploadUrl;

    @Override
    public void init(Element ele) {
        this.conversionUploadUrl = ele.attributeValue("conversion_upload_url");
    }

    /**
     * The per-project init is empty, so every project shares the single upload URL set by
     * init(Element).
     */
    @Override
    public void init(String projectId, Element ele) {
    }

    /**
     * Left empty, so PC clicks, web conversions and PC conversions produce no output for this
     * media.
     */
    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {
    }

    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        try {
            // 设置logId
            int eventTime = DateUtil.getCurrentSecondsTime();
            // One seconds timestamp feeds logTime and eventTime here and ts and tsDate on the
            // entity later, so all of them agree to the second.
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            // The log id has to be set before the Kafka send, because the message key built below
            // ends with it.
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            // Taken from the raw ip and ua before the platform handling; it is used only as the
            // entity's ipua field.
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            // os "0" maps to Android and "1" to iOS; anything else, including null, maps to
            // unknown, the same mapping platformNum returns.
            if ("0".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("1".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());

                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    // The caid parameter arrives as URL-encoded JSON: a list of objects that carry
                    // a version and a caid_md5. It is decoded as UTF-8 and then parsed. A decode
                    // or parse exception ends the whole click through the outer catch, and a null
                    // or empty list leaves caid1 and caid2 as they were.
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {
                    });
                    if (caidList != null && !caidList.isEmpty()) {
                        // Sorting by version in descending order puts the newest entry first. With
                        // versions 20220111 and 20230330, caid1 gets the md5 of the 20230330 entry
                        // and caid2 gets the other one. A single entry sets only caid1, and
                        // entries after the second are ignored.
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid_md5());
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid_md5());
                        }
                    }
                }
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            // bi日志
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            // The BI line is built after platform and caid are filled, so it records the derived
            // values. It is written even for unknown platforms, which never reach Kafka.
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;
            XingtuXgltClickEntity entity = new XingtuXgltClickEntity();
            // The entity starts from the DTO's properties, then ts, tsDate and ipua are set
            // explicitly.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);

            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                // Booking clicks and ordinary clicks go to separate tables on each platform.
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK;
                // idfa is copied only when idfa_md5 has text and is not the one excluded hash. The
                // Android branch applies the same rule to oaid_md5. Both are stored as received,
                // without hashing them again.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5()) && !"9f89c84a559f573636a47ff8daed0d33".equals(clickImpressionDTO.getIdfa_md5())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK;
                if (StringUtils.hasText(clickImpressionDTO.getOaid_md5()) && !"9f89c84a559f573636a47ff8daed0d33".equals(clickImpressionDTO.getOaid_md5())) {
                    entity.setOaid(clickImpressionDTO.getOaid_md5());
                }
            }
            // Unknown platforms leave mongoTable null, so no Kafka message is sent for them.
            if (mongoTable != null) {
                // The producer is looked up by project id; if there is none, the click is dropped
                // and only an error is logged.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The message key joins the target table name and the log id with a hyphen,
                    // and the value is the entity as JSON.
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
                }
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
        // Event names that map to no conversion return before any request is made.
        XingtuXgltConversion conversion = XingtuXgltConversion.fromValue(zlEvent.getEventName());
        if (conversion == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();

            Map<String, Object> params = new HashMap<>();
            // callback carries the value stored with the click, and event_type carries the
            // conversion code.
            params.put("callback", uploadInfo.getCallbackParam());
            params.put("event_type", conversion.getCode());
            // Only PAY events with a non-empty amount add props: a JSON string such as
            // {"pay_amount":"6.00"} sent as a single parameter value.
            if (XingtuXgltConversion.PAY.equals(conversion) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                Map<String, Object> props = new HashMap<>();
                props.put("pay_amount", zlEvent.getCurrencyAmount());
                params.put("props", JsonUtil.objectToJson(props));
            }

            // The response body is parsed into code, ret and msg.
            String response = HttpUtil.get(conversionUploadUrl, params, null);
            XingtuXgltConversionResponse conversionResponse = JsonUtil.jsonToObject(response, XingtuXgltConversionResponse.class);
            // A null parse result and a non-zero code are each logged with the URL, the params and
            // the event log id, and each ends the call. Only code 0 reaches the success log.
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}",
                        conversionUploadUrl,
                        params,
                        response,
                        zlEvent.getLogId());
                return;
            }
            if (conversionResponse.getCode() != 0) {
                log.error("[uploadConversion] upload conversion failed,code={},ret={},msg={},url={},params={},eventLogId={}",
                        conversionResponse.getCode(),
                        conversionResponse.getRet(),
                        conversionResponse.getMsg(),
                        conversionUploadUrl,
                        params,
                        zlEvent.getLogId());
                return;
            }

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
        if ("0".equals(os)) {
            return PlatformEnum.ANDROID.getCode();
        } else if ("1".equals(os)) {
            return PlatformEnum.IOS.getCode();
        } else {
            return PlatformEnum.UNKNOWN.getCode();
        }
    }
}
