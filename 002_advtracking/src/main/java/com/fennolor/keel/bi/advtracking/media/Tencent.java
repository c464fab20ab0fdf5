/*
 * Records ad clicks and reports in-app conversions for an ad medium whose click os arrives as the
 * text android or ios. processClick stamps the click with server time, a log id and a platform,
 * writes the BI click log, copies it into a click entity and publishes it as JSON through the
 * project's Kafka click producer. For each platform it picks a booking or a regular table from the
 * click's booking flag. uploadConversion builds a JSON body of hashed device ids, an action type
 * and an optional value, POSTs it to the click's callback URL, and checks the reply code.
 * Exceptions inside the main work of both methods are logged rather than rethrown.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.TapTapConversionEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.TencentConversionEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.TencentClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.TencentConversionResponse;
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

import okhttp3.Headers;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Registered with no explicit bean name, so Spring names it from the class. The two init methods
 * and the PC click, web conversion and PC conversion hooks do nothing.
 */
@Service
public class Tencent implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(Tencent.class);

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

    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        try {
            clickImpressionDTO.setTs(clickImpressionDTO.getTs());
            // A single server-side seconds timestamp feeds logTime, eventTime and the entity's ts
            // and tsDate, so the log line and the Kafka record agree on the instant.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            // The timezone label is fixed text and is not derived from Constant.DEFAULT_TIMEZONE.
            clickImpressionDTO.setDTimezone("UTC+0800");
            // 设置 logId
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            // 设备唯一标识
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            //操作系统 android / ios
            if ("android".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("ios".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {});
                    if (caidList != null && !caidList.isEmpty()) {
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        // The list is decoded, parsed and sorted by version in descending order,
                        // as in the TapTap handler. Here caid1 and caid2 take each entry's
                        // caid_md5 rather than the raw caid, so the entity below stores them
                        // without hashing again. For example, versions [2, 5] become [5, 2], and
                        // caid1 is the version-5 hash.
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid_md5());
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid_md5());
                        }
                    }
                }
            } else {
                // An os value other than android or ios, in any letter case, gets UNKNOWN. Such a
                // click is BI-logged but not published, since no table is chosen below.
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            // 写 bi 日志
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            // The BI line is written before the entity is built, so it reflects the DTO after the
            // platform and caid fields were set.
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;

            // 转换 Entity
            TencentClickEntity entity = new TencentClickEntity();
            // Properties are copied first, and the setters that follow override ts, tsDate, ipua
            // and the device ids. Keep this order.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    entity.setCaid1(clickImpressionDTO.getCaid1());
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(clickImpressionDTO.getCaid2());
                }
                // Only the pre-hashed idfa_md5 is stored, and only when it is non-blank and not
                // equal to the fixed constant. This comparison is case-sensitive, while the
                // Android one below ignores case.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5()) && !"9f89c84a559f573636a47ff8daed0d33".equals(clickImpressionDTO.getIdfa_md5())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
                // getBooking() must be non-null, because unboxing a null Boolean throws a
                // NullPointerException, which the catch logs, and the click is then not published.
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                // Only the pre-hashed oaid_md5 is set explicitly on the Android path. It is
                // filtered against the same constant, compared without regard to case.
                if (StringUtils.hasText(clickImpressionDTO.getOaid_md5()) && !"9f89c84a559f573636a47ff8daed0d33".equalsIgnoreCase(clickImpressionDTO.getOaid_md5())) {
                    entity.setOaid(clickImpressionDTO.getOaid_md5());
                }
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK;
            }


            if (mongoTable != null) {
                // The producer is looked up by the project id in getPid(), which must be non-null.
                // The message key is the table name, a dash and the logId.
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
    public void uploadWebConversion(WebEventDTO webEvent) {

    }

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // Events with no conversion mapping return before any request is built. This lookup sits
        // outside the try block.
        TencentConversionEnum conversionEnum = TencentConversionEnum.getCodeByZlEvent(zlEvent.getEventName());
        if (conversionEnum == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            String url = uploadInfo.getCallback();
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> resultParams = new HashMap<>();
            Map<String, Object> userIdParams = new HashMap<>();
            // The event's platform is a string, so the enum code is turned into text before
            // comparing. For any other platform, user_id is still sent, as an empty object.
            if (PlatformEnum.IOS.getCode().toString().equals(zlEvent.getPlatform())) {
                // An empty IDFA is left out of user_id. The value is upper-cased before hashing,
                // while the IMEI below is lower-cased, so the case used changes the resulting hash.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(zlEvent.getIdfa())) {
                    userIdParams.put("hash_idfa", Util.md5(zlEvent.getIdfa().toUpperCase()));
                }
            } else if (PlatformEnum.ANDROID.getCode().toString().equals(zlEvent.getPlatform())) {
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(zlEvent.getImei())) {
                    userIdParams.put("hash_imei", Util.md5(zlEvent.getImei().toLowerCase()));
                }
                // The OAID is sent both raw and as an MD5 of the unchanged value, and the Android
                // id is hashed with no case change.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(zlEvent.getOaid())) {
                    userIdParams.put("oaid", zlEvent.getOaid());
                    userIdParams.put("hash_oaid", Util.md5(zlEvent.getOaid()));

                }
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(zlEvent.getAndroidId())) {
                    userIdParams.put("hash_android_id", Util.md5(zlEvent.getAndroidId()));
                }
            }
            params.put("user_id", userIdParams);
            params.put("action_type", conversionEnum.getCode());
            // value is attached only when the event name equals the pay event name taken from
            // TapTapConversionEnum and the currency amount is non-blank.
            if (TapTapConversionEnum.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                Map<String, Object> actionParams = new HashMap<>();
                actionParams.put("value", zlEvent.getCurrencyAmount());
                params.put("action_param", actionParams);
            }
            // The single action is wrapped in a one-element actions array, giving a body like
            // {"actions":[{"user_id":{...},"action_type":...,"action_param":{"value":...}}]}.
            List<Object> list = new ArrayList<>();
            list.add(params);
            resultParams.put("actions", list);
            Headers requestHeader = new Headers.Builder().add("Content-Type", "application/json").build();
            // The serialized resultParams map is POSTed as JSON to the callback URL saved with the
            // click.
            String response = HttpUtil.postJson(url, JsonUtil.objectToJson(resultParams), requestHeader);
            TencentConversionResponse conversionResponse = JsonUtil.jsonToObject(response, TencentConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}", url, resultParams, response, zlEvent.getLogId());
                return;
            }
            // Any non-zero code is a failure. It is logged with the reply message and the request
            // body, not the raw response text.
            if (conversionResponse.getCode() != 0) {
                log.error("[uploadConversion] upload conversion failed,code={},msg={},url={},params={},eventLogId={}",
                        conversionResponse.getCode(), conversionResponse.getMessage(), url, resultParams, zlEvent.getLogId());
                return;
            }
            // conversionName and eventName both log the event name.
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
     * Unlike the TapTap handler, the os text is matched ignoring case, so "Android" and "IOS" also
     * map. Null or any other text gives unknown.
     */
    @Override
    public int platformNum(String os) {
        if ("android".equalsIgnoreCase(os)) {
            return PlatformEnum.ANDROID.getCode();
        } else if ("ios".equalsIgnoreCase(os)) {
            return PlatformEnum.IOS.getCode();
        }
        return PlatformEnum.UNKNOWN.getCode();
    }
}
