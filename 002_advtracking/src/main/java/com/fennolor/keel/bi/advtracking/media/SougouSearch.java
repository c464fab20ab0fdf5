/*
 * Handles Sogou search ad clicks and reports in-app conversions back to the click's callback URL.
 * processClick stamps the click with server time and a log id, maps the textual os to a platform,
 * writes a BI click log, and sends a copy of the click to the project's Kafka producer, keyed by
 * the platform's table. uploadConversion maps an event name to an action type, hashes the device
 * identifiers that fit the event's platform, and POSTs one JSON action to the callback URL. It
 * reads the result from the response's code field. Every failure is logged and swallowed.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.SougouSearchConversion;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.SougouSearchClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.SougouSearchConversionResponse;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.ReflectUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * @Description (搜狗搜索处理类)
 **/
@Service
public class SougouSearch implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(SougouSearch.class);

    @Autowired
    AttributionManager attributionManager;

    @Autowired
    KafkaManager kafkaManager;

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

    /**
     * Unlike a numeric os code, the os here is matched as text, ignoring case, so "iOS", "IOS" and
     * "ios" all map to iOS.
     */
    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        try {
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());
            if ("android".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("ios".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }
            // The log is written from the DTO before the entity is built, so the logged record
            // holds the values set above.
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;
            SougouSearchClickEntity entity = new SougouSearchClickEntity();
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                //去掉空idfa
                if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5())
                        && !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa_md5())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
                mongoTable = MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                // oaid_md5 is copied with no blank check, so the entity's oaid may be empty or
                // null. Android and iOS clicks use different table names, and those names appear
                // in the Kafka key below.
                entity.setOaid(clickImpressionDTO.getOaid_md5());
                mongoTable = MongoTableEnum.ANDROID_CLICK;
            }
            //点击日志写kafka
            if (mongoTable != null) {
                // The producer is chosen per project; a null pid throws and is caught below. The
                // key is the table name, a dash and the log id, and a click on an unknown platform
                // is not sent.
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

    @Override
    public void uploadWebConversion(WebEventDTO webEventDTO) {

    }

    /**
     * Only events that getCodeByZlEvent maps are uploaded; other events return before any work.
     */
    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        SougouSearchConversion conversionEnum = SougouSearchConversion.getCodeByZlEvent(zlEvent.getEventName());
        if (conversionEnum == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();

            String url = uploadInfo.getCallback();

            Map<String, Object> params = new HashMap<>();
            Map<String, Object> resultParams = new HashMap<>();
            Map<String, Object> userIdParams = new HashMap<>();
            // The event's platform is a string, so it is compared with the platform code's string
            // form. A value matching neither iOS nor Android leaves user_id as an empty map, but
            // the request is still sent.
            if (PlatformEnum.IOS.getCode().toString().equals(zlEvent.getPlatform())) {
                if (StringUtils.hasText(zlEvent.getIdfa())) {
                    // The IDFA is upper-cased and the IMEI lower-cased before md5, so the same
                    // device always yields the same hash whatever case it arrived in. The oaid is
                    // sent both raw and hashed, and the android id is hashed as given.
                    userIdParams.put("hash_idfa", Util.md5(zlEvent.getIdfa().toUpperCase()));
                }
            } else if (PlatformEnum.ANDROID.getCode().toString().equals(zlEvent.getPlatform())) {
                if (StringUtils.hasText(zlEvent.getImei())) {
                    userIdParams.put("hash_imei", Util.md5(zlEvent.getImei().toLowerCase()));
                }
                if (StringUtils.hasText(zlEvent.getOaid())) {
                    userIdParams.put("oaid", zlEvent.getOaid());
                    userIdParams.put("hash_oaid", Util.md5(zlEvent.getOaid()));
                }
                if (StringUtils.hasText(zlEvent.getAndroidId())) {
                    userIdParams.put("hash_android_id", Util.md5(zlEvent.getAndroidId()));
                }
            }
            params.put("user_id", userIdParams);
            params.put("action_type", conversionEnum.getCode());
            //支付
            if (SougouSearchConversion.PAY.getEvent().equals(zlEvent.getEventName())
                    && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                // For a pay event with an amount, the amount string is passed through unchanged as
                // action_param.value.
                Map<String, Object> actionParams = new HashMap<>();
                actionParams.put("value", zlEvent.getCurrencyAmount());
                params.put("action_param", actionParams);
            }
            // The body wraps one action in a list, for example
            // {"actions":[{"user_id":{"hash_idfa":"..."},"action_type":...}]}.
            List<Object> list = new ArrayList<>();
            list.add(params);
            resultParams.put("actions", list);

            Headers requestHeader = new Headers.Builder().add("Content-Type", "application/json").build();
            // The response body is parsed into SougouSearchConversionResponse. A body that parses
            // to null is logged together with the raw text, and any code other than 0 counts as
            // failure.
            String response = HttpUtil.postJson(url, JsonUtil.objectToJson(resultParams), requestHeader);
            SougouSearchConversionResponse conversionResponse = JsonUtil.jsonToObject(response, SougouSearchConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}",
                        url, resultParams, response, zlEvent.getLogId());
                return;
            }
            if (conversionResponse.getCode() != 0) {
                log.error("[uploadConversion] upload conversion failed,code={},msg={},url={},params={},eventLogId={}",
                        conversionResponse.getCode(), conversionResponse.getMessage(), url, resultParams, zlEvent.getLogId());
                return;
            }
            // The conversionName slot logs the event name, so that name appears twice in this
            // line.
            log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",
                    projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
        } catch (Exception exception) {
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, exception);
        }
    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo mediaPcConversionUploadInfo, ZlinappeventDTO zlinappeventDTO) {

    }

    /**
     * Uses the same case-insensitive text mapping as processClick: "android", "ios", and anything
     * else (including null) as unknown.
     */
    @Override
    public int platformNum(String os) {
        if ("android".equalsIgnoreCase(os)) {
            return PlatformEnum.ANDROID.getCode();
        } else if ("ios".equalsIgnoreCase(os)) {
            return PlatformEnum.IOS.getCode();
        } else {
            return PlatformEnum.UNKNOWN.getCode();
        }
    }
}
