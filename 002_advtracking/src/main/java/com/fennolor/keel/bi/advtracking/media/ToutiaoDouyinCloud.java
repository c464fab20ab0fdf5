/*
 * Turns the media's click callbacks into internal click records and reports app conversions back
 * to the media. processClick fills in the incoming DTO: time, log id, platform, ranked iOS caids
 * and creative id. It writes the DTO to the bi click log, copies it into a click entity with
 * hashed device ids, and sends that entity as JSON to the project's Kafka click producer.
 * uploadConversion maps an in-app event name to the media's event type and sends it by GET to the
 * callback URL stored for the click, then logs the parsed result. The remaining interface methods
 * do nothing or return fixed values.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.ToutiaoDouyinCloudConversion;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ToutiaoDouyinCloudClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.LastClickInfo;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.ToutiaoDouyinCloudConversionResponse;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Slf4j
@Service("toutiao_douyin_cloud")
public class ToutiaoDouyinCloud implements AdvTrackingProcess, UnionChannelTrackingProcess {

    /**
     * Used only to decide whether an Android click goes to the union click table or the plain
     * Android click table for the project.
     */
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
     * Each step edits the DTO in place before the bi log is written and before the entity copy is
     * made, so a field set earlier appears in both outputs. Exceptions from any step are caught at
     * the end and logged, and nothing is retried.
     */
    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        try {
            // Divides the incoming ts by 1000, so 5000 becomes 5. The entity later replaces ts
            // with server time, so this divided value is kept only in the DTO and its bi log line.
            clickImpressionDTO.setTs(clickImpressionDTO.getTs() / 1000);
            // The server clock in seconds feeds logTime, eventTime, the entity ts and tsDate, so
            // all four describe the same instant.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime,
                    Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));

            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            // The log id is also the second half of the Kafka message key sent at the end.
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            //生成ipua
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            // Only "0" and "1" are mapped. Any other os value, null included, becomes UNKNOWN,
            // which leaves mongoTable null, so the click is logged but never sent to Kafka.
            if ("0".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("1".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());

                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    // The caid parameter is URL-encoded JSON for a list of caids. If parsing
                    // yields null or an empty list, caid1 and caid2 stay unset.
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {
                    });
                    if (caidList != null && !caidList.isEmpty()) {
                        // Sorting by version in descending order puts the newest first. With
                        // versions 1 and 2, caid1 gets the version-2 caid and caid2 gets the
                        // version-1 caid. A single entry sets only caid1.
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

            //creative_id优先取mid3字段，mid3为"0"时取mid1字段
            if (!"0".equals(clickImpressionDTO.getMid3())) {
                clickImpressionDTO.setCreative_id(clickImpressionDTO.getMid3());
            } else if (!"0".equals(clickImpressionDTO.getMid1())) {
                clickImpressionDTO.setCreative_id(clickImpressionDTO.getMid1());
            }

            //biLog日志内容处理
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;
            ToutiaoDouyinCloudClickEntity entity = new ToutiaoDouyinCloudClickEntity();
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            // These are set after the property copy, so they win over any same-named values the
            // copy brought in.
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);

            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    entity.setCaid1(Util.md5(clickImpressionDTO.getCaid1()));
                }

                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(Util.md5(clickImpressionDTO.getCaid2()));
                }

                // The idfa field is filled only when the raw idfa has text and is not the all-zero
                // form. The value stored is idfa_md5, not the raw idfa.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa()) &&
                        !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }

                mongoTable = MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getOaid())) {
                    entity.setOaid(clickImpressionDTO.getOaid_md5());
                }

                // A null pid throws here and ends in the catch block, so nothing is sent.
                if (attributionManager.isUnionMediaPlatform(clickImpressionDTO.getPid().toString(), MediaEnum.TOUTIAO_DOUYIN_CLOUD.getCode())) {
                    mongoTable = MongoTableEnum.ANDROID_UNION_CLICK;
                } else {
                    mongoTable = MongoTableEnum.ANDROID_CLICK;
                }
            }

            if (mongoTable != null) {
                // Producers are looked up per project. A missing producer is logged and the click
                // is dropped.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The key has the form "<table name>-<logId>" and the value is the entity as
                    // JSON.
                    topicProducer.send(mongoTable.getName() + '-' + clickImpressionDTO.getLogId(),
                            JsonUtil.objectToJson(entity));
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

        // Event names that have no mapping return here, before any HTTP call or log line.
        ToutiaoDouyinCloudConversion conversion = ToutiaoDouyinCloudConversion.fromValue(zlEvent.getEventName());
        if (conversion == null) {
            return;
        }

        try {
            String projectId = zlEvent.getProjectId();
            String url = uploadInfo.getCallback();
            Map<String, Object> params = new HashMap<>();

            // Platform is compared with the string form of the enum code. For any other platform,
            // the request carries no os or device ids, only conv_time, event_type and any props.
            if (PlatformEnum.IOS.getCode().toString().equals(zlEvent.getPlatform())) {
                params.put("os", 1);
                params.put("idfa", zlEvent.getIdfa());
                params.put("caid1", zlEvent.getCaid1());
                params.put("caid2", zlEvent.getCaid2());
            } else if (PlatformEnum.ANDROID.getCode().toString().equals(zlEvent.getPlatform())) {
                params.put("os", 0);
                params.put("oaid", zlEvent.getOaid());
            }

            params.put("conv_time", zlEvent.getEventTime());
            params.put("event_type", conversion.getCode());

            // Only for the pay event with a non-empty amount. "600" gives props
            // {"pay_amount":600}. A non-integer such as "9.9" throws NumberFormatException, the
            // catch below logs it, and no request is sent.
            if (ToutiaoDouyinCloudConversion.PAY.getEvent().equals(zlEvent.getEventName()) &&
                    StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                Map<String, Object> payValue = new HashMap<>();
                payValue.put("pay_amount", Integer.valueOf(zlEvent.getCurrencyAmount()));
                params.put("props", JsonUtil.objectToJson(payValue));
            }

            String response = HttpUtil.get(url, params, null);

            // A code of 0 counts as success. A null parse result is logged together with the raw
            // response text.
            ToutiaoDouyinCloudConversionResponse conversionResponse = JsonUtil.jsonToObject(response, ToutiaoDouyinCloudConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}",
                        url, params, response, zlEvent.getLogId());
            } else if (conversionResponse.getCode() != 0) {
                log.error("[uploadConversion] upload conversion failed,code={},ret={},msg={},url={},params={},eventLogId={}",
                        conversionResponse.getCode(), conversionResponse.getRet(), conversionResponse.getMsg(), url, params, zlEvent.getLogId());
            } else {
                log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",
                        projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
            }
        } catch (Exception e) {
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    /**
     * Uses the same "0"/"1" mapping as processClick, so both agree on the platform for a given os
     * value.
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

    /**
     * Always true. getAttributionInfo below always returns null.
     */
    @Override
    public boolean attributionTiming(DeviceactiveDTO deviceactiveDTO) {
        return true;
    }

    @Override
    public LastClickInfo getAttributionInfo(DeviceactiveDTO deviceactiveDTO) {
        return null;
    }
}
