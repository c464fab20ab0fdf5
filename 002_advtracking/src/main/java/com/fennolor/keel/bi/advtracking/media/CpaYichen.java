/*
 * Tracks iOS CPA clicks and conversion callbacks for one media channel, registered as the Spring
 * service "cpa_yichen". processClick stamps the click with the current time, a log id and a log
 * type, and writes a BI click log line. It then copies the click into an entity with the IP/UA
 * value and a hashed IDFA, and publishes it as JSON through the project's Kafka click producer.
 * uploadConversion fires the stored callback URL for mapped events and judges success from a JSON
 * field in the response body rather than from the HTTP status. The remaining interface methods do
 * nothing, apart from platformNum returning iOS.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.CpaYichenConversion;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.CpaYichenClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.CpaYichenConversionResponse;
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

import java.util.Date;

import lombok.extern.slf4j.Slf4j;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * ios Cpa 服务实现
 */
@Slf4j
@Service("cpa_yichen")
public class CpaYichen implements AdvTrackingProcess {
    @Autowired
    AttributionManager attributionManager;

    /**
     * Looked up per project id in processClick to find the Kafka click producer; an absent
     * producer is only logged.
     */
    @Autowired
    KafkaManager kafkaManager;

    /**
     * Provides the log id for each click and writes the BI click log line.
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
            // A single seconds timestamp is reused for every time field on the DTO and the entity,
            // so they cannot drift apart.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setTs((long) eventTime);
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            // Fixed offset text, set independently of Constant.DEFAULT_TIMEZONE, which formats
            // logTime.
            clickImpressionDTO.setDTimezone("UTC+0800");
            // Must be set before the send, since the log id forms the second half of the Kafka
            // key.
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());
            // Setting iOS here, before logging, means the BI line and the platform check below
            // both see iOS regardless of the input.
            clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
            //落bi日志
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            // The log is written first; if the Kafka step throws afterwards, the log line remains
            // and the catch only records the error.
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;
            CpaYichenClickEntity entity = new CpaYichenClickEntity();
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            // Seconds times 1000 gives the Date its milliseconds; for example, 1,700,000,000
            // becomes 1,700,000,000,000.
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                //ios
                if (StringUtils.hasText(clickImpressionDTO.getIdfa()) && !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa())) {
                    entity.setIdfa(Util.md5(clickImpressionDTO.getIdfa()));
                }
                mongoTable = MongoTableEnum.CPA_CLICK;
            }

            if (mongoTable != null) {
                // A null pid throws at toString and ends in the catch, skipping the send.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (null == topicProducer) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The key joins the table name and log id with a hyphen; for example, "t" and
                    // "42" give "t-42".
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
                }
            }

        } catch (Exception e) {
            // Every exception stops here with the DTO logged, so the caller never sees a click
            // failure.
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }
    }

    /**
     * http网页打点数据上报，不处理
     *
     * @param webEvent
     */
    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {

    }

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // Unmapped event names return before any request, so nothing is sent for them.
        CpaYichenConversion conversion = CpaYichenConversion.fromValue(zlEvent.getEventName());
        if (conversion == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            String url = uploadInfo.getCallback();
            // The response body is taken as a string and parsed as JSON; the HTTP status is not
            // checked here.
            String response = HttpUtil.get(url, null, null);
            CpaYichenConversionResponse conversionResponse = JsonUtil.jsonToObject(response, CpaYichenConversionResponse.class);
            // A null parse result is logged with the raw body and ends the upload.
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},response={},eventLogId={}", url, response, zlEvent.getLogId());
                return;
            }
            // Boolean.TRUE.toString() is "true", so success requires exactly that lowercase
            // string; null, "TRUE" and "false" all count as failure.
            if (!Boolean.TRUE.toString().equals(conversionResponse.getSuccess())) {
                log.error("[uploadConversion] upload conversion failed,code={},ret={},eventLogId={}", conversionResponse.getSuccess(), url, zlEvent.getLogId());
                return;
            }

            log.info("[uploadConversion] upload callback success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",
                    projectId, conversion.getCode(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
        } catch (Exception e) {
            // Errors are logged and swallowed, with no retry and no signal to the caller.
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }

    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }


    /**
     * Ignores os and returns the iOS code on every call, the same platform that processClick sets.
     */
    @Override
    public int platformNum(String os) {
        return PlatformEnum.IOS.getCode();
    }
}
