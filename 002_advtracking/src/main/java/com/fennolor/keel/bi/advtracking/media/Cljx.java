/*
 * Handles click callbacks and in-app conversion uploads for one ad media. processClick stamps each
 * click with server time, a log id and a platform code taken from os, and writes a BI click log
 * line. It then sends a click entity as JSON to the project's Kafka click producer, keyed by table
 * name and log id. On iOS, the caid field is a URL-encoded JSON array, and its two highest-version
 * elements fill caid1 and caid2. uploadConversion maps the event name to a conversion code and
 * sends it, with a millisecond event time and an optional purchase amount, by HTTP GET to the
 * callback URL; a result of 1 means success.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.CljxConversion;
import com.fennolor.keel.bi.advtracking.constant.enumeration.KuaishouConversionEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.CljxClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.CljxConversionResponse;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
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
 * Spring singleton implementing only AdvTrackingProcess; its Android clicks always go to the
 * regular or booking tables, never to the union ones.
 */
@Service
public class Cljx implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(Cljx.class);

    @Autowired
    AttributionManager attributionManager;

    /**
     * Provides the per-project Kafka click producer; a null return is logged and the click is not
     * sent.
     */
    @Autowired
    KafkaManager kafkaManager;

    /**
     * Source of the log id, and writer of the BI click log line.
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
            // Integer division by 1000, e.g. 5123 becomes 5; the entity ts is replaced with server
            // time further down.
            clickImpressionDTO.setTs(clickImpressionDTO.getTs() / 1000);

            // Server time in seconds; logTime, eventTime and the entity ts all take this one
            // value.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            // Taken from the raw ip and ua; only the entity stores it.
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            if ("0".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("1".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
                // url编码的json数组，取版本最大的两个
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    // Each array element becomes an IOSCaid; the check below tolerates a null
                    // list, and an empty array leaves both caids unset.
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {
                    });
                    if (caidList != null && !caidList.isEmpty()) {
                        // The highest version text comes first; caid1 and caid2 take the
                        // KenyId_MD5 of the first two elements, and caid2 stays unset when there
                        // is only one element.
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

            // Written from the DTO before the entity is built, so the BI log holds the caid values
            // exactly as picked above.
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;
            CljxClickEntity entity = new CljxClickEntity();
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);

            // Set after the bean copy, so these values override the copied ones.
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);

            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    // The caid values are stored as taken from the array, with no further hashing.
                    entity.setCaid1(clickImpressionDTO.getCaid1());
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(clickImpressionDTO.getCaid2());
                }
                // 排除无效的 idfa md5
                if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5())
                        && !"9f89c84a559f573636a47ff8daed0d33".equalsIgnoreCase(clickImpressionDTO.getIdfa_md5())) {
                    // Lower-cased before it is stored, so the entity holds one case whatever case
                    // the sender used.
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5().toLowerCase());
                }
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                entity.setOaid(clickImpressionDTO.getOaid_md5());
                // The booking flag selects the booking table or the regular Android table.
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK;
            }

            // Unknown platforms leave mongoTable null, so those clicks exist only in the BI log.
            if (mongoTable != null) {
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // Key is the table name, a hyphen and the log id; the value is the entity as
                    // JSON.
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
                }
            }
        } catch (Exception e) {
            // The failure is logged with the DTO; a BI log line written before the failure stays
            // written.
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }

    }

    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {

    }

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

        try {
            // Runs inside the try, so a failing lookup is logged; a null result means the event is
            // not reported.
            CljxConversion cljxConversion = CljxConversion.fromValue(zlEvent.getEventName());
            if (cljxConversion == null) {
                return;
            }

            String projectId = zlEvent.getProjectId();
            String url = uploadInfo.getCallback();
            Map<String, Object> params = new HashMap<>();

            params.put("event_type", cljxConversion.getCode());
            // Uses receiveTime, parsed as whole seconds and scaled to milliseconds, e.g. "5"
            // becomes 5000; a non-numeric value throws, and the catch abandons the upload.
            params.put("event_time", DateUtil.secondToMillis(Integer.parseInt(zlEvent.getReceiveTime())));

            // purchase_amount is added only when the event name equals
            // KuaishouConversionEnum.PAY's event and an amount is present.
            if (KuaishouConversionEnum.PAY.getEvent().equals(zlEvent.getEventName())
                    && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                //支付金额,分转元,保留两位小数
                params.put("purchase_amount", DecimalUtil.doubleKeepTwoNumber(Long.parseLong(zlEvent.getCurrencyAmount()) * 1.0 / 100));
            }

            String response = HttpUtil.get(url, params, null);
            CljxConversionResponse conversionResponse = JsonUtil.jsonToObject(response, CljxConversionResponse.class);

            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}",
                        url, params, response, zlEvent.getLogId());
                return;
            } else if (conversionResponse.getResult() != 1) {
                log.error("[uploadConversion] upload conversion failed,code={},msg={},url={},params={},eventLogId={}",
                        conversionResponse.getResult(), conversionResponse.getErrorMsg(), url, params, zlEvent.getLogId());
                return;
            }

            // The event name fills both the conversionName and eventName fields of this log line.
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
        // "0" maps to Android and "1" to iOS, as in processClick; any other value returns the
        // literal 0.
        if ("0".equals(os)) {
            return PlatformEnum.ANDROID.getCode();
        } else if ("1".equals(os)) {
            return PlatformEnum.IOS.getCode();
        } else {
            return 0;
        }
    }

}
