/*
 * Handles clicks and conversion uploads for one ad media channel, registered as the Spring bean
 * "toutiao_xglt". processClick stamps each click with server time and a log id, fills platform and
 * CAID fields, writes it to the BI click log and, for iOS and Android only, sends it to the
 * project's Kafka click topic for attribution. uploadConversion maps an in-app event to this
 * channel's code and reports it by HTTP GET to the endpoint read by init(Element), so that init
 * must run before any upload. Every failure is logged inside the method and never thrown to the
 * caller.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.TouitiaoXgltConversion;
import com.fennolor.keel.bi.advtracking.constant.enumeration.ToutiaoConversionEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ToutiaoXgltClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.ToutiaoXgltConversionResponse;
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
 * 今日头条-星广联投
 */
@Service("toutiao_xglt")
public class ToutiaoXglt implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(ToutiaoXglt.class);

    @Autowired
    AttributionManager attributionManager;

    @Autowired
    KafkaManager kafkaManager;

    @Autowired
    BiLogManager biLogManager;

    /**
     * 转换上报地址
     */
    String conversionUploadUrl;

    /**
     * A missing conversion_upload_url attribute leaves the field null, and uploadConversion would
     * then send to a null URL.
     */
    @Override
    public void init(Element ele) {
        conversionUploadUrl = ele.attributeValue("conversion_upload_url");
    }

    /**
     * Project-scoped configuration is ignored; only init(Element) sets state for this channel.
     */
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
        // Any exception in the steps below is caught at the end and logged, so a bad click is
        // dropped; steps already done, such as the BI log write, are not undone.
        try {
            //来源的ts是毫秒，需要转为秒
            clickImpressionDTO.setTs(clickImpressionDTO.getTs() / 1000L);
            // eventTime is the server's current time in seconds, not the click's ts; it drives the
            // log time, the event time and later the entity's ts and tsDate.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");

            // The log id is set before the BI log is built so it appears in that record, and it is
            // reused as the suffix of the Kafka message key.
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            // ipua is derived once from ip and ua and is stored only on the entity, not on the
            // DTO.
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            // 填充平台参数
            if ("0".equals(clickImpressionDTO.getOs())) {
                // os "0" maps to Android and "1" to iOS, the same mapping platformNum uses; any
                // other value, including null, becomes UNKNOWN.
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("1".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());

                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    // The caid parameter arrives URL-encoded: it is decoded as UTF-8, then parsed
                    // as a JSON list of IOSCaid entries.
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {
                    });
                    // A null parse result or an empty list leaves caid1 and caid2 unset.
                    if (caidList != null && !caidList.isEmpty()) {
                        //降序
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        //最新版本号
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid_md5());
                        // After the descending sort, index 0 holds the highest version and index 1
                        // the next; entries with versions 1 and 2 give caid1 from version 2 and
                        // caid2 from version 1. Only the MD5 field is taken, and a single entry
                        // leaves caid2 unset.
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid_md5());
                        }
                    }
                }
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            // mid3不为0时用作creative_id
            if (!"0".equals(clickImpressionDTO.getMid3())) {
                // Any mid3 other than "0", including null, overwrites creative_id.
                clickImpressionDTO.setCreative_id(clickImpressionDTO.getMid3());
            }

            //记录到bi日志
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            // The BI log is written for every platform, before the Mongo/Kafka step.
            biLogManager.writeClickBiLog(content);

            // mongoTable stays null for an UNKNOWN platform, which skips the Kafka step, so such
            // clicks reach only the BI log.
            MongoTableEnum mongoTable = null;
            //保存到mongo点击表
            ToutiaoXgltClickEntity entity = new ToutiaoXgltClickEntity();
            // The copy runs first so the following setters win: ts becomes eventTime in seconds,
            // replacing the source ts, and tsDate is the same instant in milliseconds.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                // The booking flag chooses between the booking and regular iOS click tables.
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK;
                // idfa_md5 is stored as idfa only when it has text and differs from the excluded
                // constant; otherwise this step does not set it.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5()) &&
                        !"9f89c84a559f573636a47ff8daed0d33".equals(clickImpressionDTO.getIdfa_md5())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK;
                // oaid_md5 follows the same rule as idfa_md5 above, against the same excluded
                // constant.
                if (StringUtils.hasText(clickImpressionDTO.getOaid_md5()) &&
                        !"9f89c84a559f573636a47ff8daed0d33".equals(clickImpressionDTO.getOaid_md5())) {
                    entity.setOaid(clickImpressionDTO.getOaid_md5());
                }
            }

            //ios和android需要保存到mongodb进行归因
            if (mongoTable != null) {
                // The producer is looked up by project id; when none exists the click is logged
                // and dropped, with no retry.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The message key is the table name, a hyphen and the log id; the value is the
                    // entity as JSON.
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
        // Only event names that TouitiaoXgltConversion maps are uploaded; any other event returns
        // before a request is built.
        TouitiaoXgltConversion conversion = TouitiaoXgltConversion.fromValue(zlEvent.getEventName());
        if (conversion == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            Map<String, Object> params = new HashMap<>();
            // callback and event_type form the base query sent to the configured
            // conversionUploadUrl.
            params.put("callback", uploadInfo.getCallbackParam());
            params.put("event_type", conversion.getCode());
            // The amount is added only for the event ToutiaoConversionEnum.PAY names and only when
            // it has text; it goes as a JSON string under props, so "30" gives props
            // {"pay_amount":30}. A non-integer such as "30.5" throws NumberFormatException, caught
            // below, so nothing is sent.
            if (ToutiaoConversionEnum.PAY.getEvent().equals(zlEvent.getEventName()) &&
                    StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                Map<String, Object> payValue = new HashMap<>();
                payValue.put("pay_amount", Integer.valueOf(zlEvent.getCurrencyAmount()));
                params.put("props", JsonUtil.objectToJson(payValue));
            }
            String response = HttpUtil.get(conversionUploadUrl, params, null);

            ToutiaoXgltConversionResponse conversionResponse = JsonUtil.jsonToObject(response, ToutiaoXgltConversionResponse.class);
            // A body that does not parse to a response object is logged together with the raw
            // text.
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}",
                        conversionUploadUrl, params, response, zlEvent.getLogId());
                return;
            }
            // Only code 0 counts as success; any other code is logged with ret and msg, and the
            // upload is not retried.
            if (conversionResponse.getCode() != 0) {
                log.error("[uploadConversion] upload conversion failed,code={},ret={},msg={},url={},params={},eventLogId={}",
                        conversionResponse.getCode(), conversionResponse.getRet(), conversionResponse.getMsg(),
                        conversionUploadUrl, params, zlEvent.getLogId());
                return;
            }
            log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",
                    projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
        } catch (Exception e) {
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    /**
     * Uses the same os mapping as processClick: "0" is Android, "1" is iOS, anything else UNKNOWN.
     */
    @Override
    public int platformNum(String os) {
        if ("0".equals(os)) {
            return PlatformEnum.ANDROID.getCode();
        }
        if ("1".equals(os)) {
            return PlatformEnum.IOS.getCode();
        }
        return PlatformEnum.UNKNOWN.getCode();
    }
}
