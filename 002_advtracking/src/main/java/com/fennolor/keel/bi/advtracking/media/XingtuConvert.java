/*
 * Handles click tracking and conversion reporting for the Spring bean "xingtu_convert".
 * processClick sets the time, log id, log type and platform on the click DTO, turns a URL-encoded
 * iOS caid list into caid1/caid2, writes the DTO to the BI click log and, for Android or iOS,
 * publishes an XingtuConvertClickEntity through the project's Kafka click producer.
 * uploadConversion finds the conversion type for an in-app event, sends it by HTTP GET to
 * uploadInfo's callback URL, with a pay amount for PAY events, and logs the outcome. Failures
 * inside either try block are logged rather than thrown.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.XingtuConversionEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.XingtuConvertClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.XingtuConversionResponse;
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
 * The bean name "xingtu_convert" is how Spring tells this AdvTrackingProcess implementation apart
 * from the others.
 */
@Service("xingtu_convert")
public class XingtuConvert implements AdvTrackingProcess {
    private static final Logger log = LoggerFactory.getLogger(XingtuConvert.class);

    @Autowired
    AttributionManager attributionManager;
    /**
     * Gives the Kafka click producer for each project id.
     */
    @Autowired
    KafkaManager kafkaManager;
    /**
     * Issues log ids and writes BI click log lines.
     */
    @Autowired
    BiLogManager biLogManager;

    /**
     * Empty: the XML configuration element is not read.
     */
    @Override
    public void init(Element ele) {

    }

    /**
     * Empty: the project id and element are not read.
     */
    @Override
    public void init(String projectId, Element ele) {

    }

    /**
     * Empty: PC clicks given to this bean are dropped.
     */
    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {

    }

    /**
     * All derived values are written back onto the DTO, which the BI log, the entity copy and the
     * caller then share.
     */
    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        try {
            // generate event_time
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            // A fixed zone label, set separately from the Constant.DEFAULT_TIMEZONE used to format
            // logTime.
            clickImpressionDTO.setDTimezone("UTC+0800");

            // generate log_id
            clickImpressionDTO.setLogId(biLogManager.getLogId());

            // generate logtype
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            // handle ip ua
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            // "0" means Android and "1" means iOS; anything else, null included, becomes UNKNOWN,
            // because equals is called on the literal.
            if ("0".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("1".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
                // 用多版本的caid和版本号归因
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    // URL decoding as UTF-8 comes before JSON parsing, because the caid arrives
                    // encoded. An unparsable or empty list leaves caid1 and caid2 untouched.
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {});
                    if (caidList != null && !caidList.isEmpty()) {
                        // Sorting by version in descending order means index 0 is the newest. For
                        // versions 2 and 5, caid1 gets the version-5 caid and caid2 the version-2
                        // caid.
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

            // bi log write
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            // The reflection-based line is built only after platform, log id and caid fields are
            // set, so it includes them.
            biLogManager.writeClickBiLog(content);

            // write to kafka
            MongoTableEnum mongoTable = null;
            XingtuConvertClickEntity entity = new XingtuConvertClickEntity();
            // Copying after the DTO setters lets the entity inherit the derived fields; ts, tsDate
            // and ipua are then set on the entity only.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            // The booking flag chooses between the booking and regular tables. An UNKNOWN platform
            // leaves mongoTable null and skips Kafka, though the BI log line was already written.
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK;
            }
            if (mongoTable != null) {
                // A project with no registered producer gets an error log, and its click is not
                // published.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // Key format is "<table name>-<log id>", with the JSON-serialised entity as
                    // the payload.
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
                }
            }
        } catch (Exception e) {
            // Any earlier exception stops the remaining steps and is logged with the full DTO.
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }
    }

    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {

    }

    /**
     * An unmapped event name returns at once, outside the try block, with no log entry.
     */
    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        XingtuConversionEnum conversionEnum = XingtuConversionEnum.getCodeByZlEvent(zlEvent.getEventName());
        if (conversionEnum == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            // The callback URL from uploadInfo is the target; the params map goes to HttpUtil.get.
            String url = uploadInfo.getCallback();
            Map<String, Object> params = new HashMap<>();
            params.put("event_type", conversionEnum.getCode());
            // 支付类事件, 传递金额
            if (XingtuConversionEnum.PAY.equals(conversionEnum) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                Map<String, Object> props = new HashMap<>();
                props.put("pay_amount", zlEvent.getCurrencyAmount());
                params.put("props", JsonUtil.objectToJson(props));
            }
            String response = HttpUtil.get(url, params, null);

            // The three branches log a null parse, a non-zero code, or success at code 0; there is
            // no retry and no return value.
            XingtuConversionResponse conversionResponse = JsonUtil.jsonToObject(response, XingtuConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}",
                        url, params, response, zlEvent.getLogId());
            } else if (conversionResponse.getCode() != 0) {
                log.error("[uploadConversion] upload conversion failed,code={},ret={},msg={},url={},params={},eventLogId={}",
                        conversionResponse.getCode(), conversionResponse.getRet(), conversionResponse.getMsg(), url, params,
                        zlEvent.getLogId());
            } else {
                log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",
                        projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(),
                        zlEvent.getCurrencyAmount());
            }
        } catch (Exception e) {
            // Catches HTTP and parsing errors and logs them with the whole event.
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    /**
     * Maps the os code to a numeric platform code just as processClick does, without changing any
     * DTO.
     */
    @Override
    public int platformNum(String os) {
        if ("0".equals(os)) {
            return PlatformEnum.ANDROID.getCode();
        } else if ("1".equals(os)) {
            return PlatformEnum.IOS.getCode();
        } else {
            // 未知平台
            return PlatformEnum.UNKNOWN.getCode();
        }
    }

}
