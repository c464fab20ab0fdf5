/*
 * Handles one CPA ad channel. Incoming mobile clicks are stamped with server time and written to
 * the BI click log. Each click is then published to the project's Kafka click topic as a JSON
 * entity with an MD5-hashed IDFA. Recognised in-app events are reported back to the channel by
 * requesting the callback URL carried in the upload info. Every click is treated as iOS, and the
 * init, web and PC hooks do nothing. Both working methods catch every exception and only log it,
 * so callers never see a failure.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.CpaCzcwConversion;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.CpaCzcwClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.HttpResponse;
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

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * The bean name cpa_czcw is what tells this handler apart from the other AdvTrackingProcess beans
 * in this package.
 */
@Service("cpa_czcw")
public class CpaCzcw implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(CpaCzcw.class);

    @Autowired
    AttributionManager attributionManager;

    @Autowired
    KafkaManager kafkaManager;

    @Autowired
    BiLogManager biLogManager;

    /**
     * No configuration is read from the element; both init overloads are no-ops.
     */
    @Override
    public void init(Element ele) {

    }

    @Override
    public void init(String projectId, Element ele) {

    }

    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {
    }

    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {

    }

    /**
     * Changes the passed DTO in place. The time, log id, type and platform set here are what the
     * BI log line and the copied entity both carry. The click time is the server's receive time in
     * whole seconds, not a time supplied by the caller.
     */
    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        try {

            // 设置系统时间到点击时间
            int eventTime = DateUtil.getCurrentSecondsTime();
            // One seconds reading feeds ts, the formatted logTime and eventTime, so all three
            // agree. For example, 1700000000 gives ts 1700000000 and eventTime "1700000000".
            clickImpressionDTO.setTs((long) eventTime);
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            // The offset string is fixed and is set separately from Constant.DEFAULT_TIMEZONE,
            // which formats logTime above.
            clickImpressionDTO.setDTimezone("UTC+0800");

            // 计算ipua,platform
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());
            // The platform is forced to iOS whatever the user agent says. It must be set before
            // the reflection step so the BI line includes it.
            clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
            // 组装输出日志的字段
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            // The BI log is written before any Kafka work, so the click stays logged even if no
            // producer exists or a later step throws.
            biLogManager.writeClickBiLog(content);


            MongoTableEnum mongoTable = null;
            CpaCzcwClickEntity clickEntity = new CpaCzcwClickEntity();
            // The property copy runs first so that the setters after it decide ts (int seconds),
            // tsDate (seconds times 1000 as a Date) and ipua.
            BeanCopierUtil.copyProperties(clickImpressionDTO, clickEntity);
            clickEntity.setTs(eventTime);
            clickEntity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            clickEntity.setIpua(ipua);
            // The platform was set to iOS above, so this branch is always taken and every click
            // targets CPA_CLICK.
            if(PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())){
                // Only a non-blank IDFA other than the all-zero value is replaced by its MD5, and
                // only on the entity; the DTO keeps what it had.
                if(StringUtils.hasText(clickImpressionDTO.getIdfa()) && !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa())){
                    clickEntity.setIdfa(Util.md5(clickImpressionDTO.getIdfa()));
                }
                mongoTable = MongoTableEnum.CPA_CLICK;
            }
            // 发送到点击主题
            if (mongoTable != null) {
                // Producers are looked up by project id. A null pid throws here and is swallowed
                // by the catch below, after the BI log was already written.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The message key is the table name, a dash and the log id, so table name T
                    // with log id 42 gives T-42. The value is the entity serialised to JSON.
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(clickEntity));
                }
            }
        } catch (Exception e) {
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }

    }

    /**
     * Only events that CpaCzcwConversion.fromValue recognises are reported. Any other event name
     * returns silently, before any request or log.
     */
    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        CpaCzcwConversion conversion = CpaCzcwConversion.fromValue(zlEvent.getEventName());
        if (conversion == null) {
            return;
        }

        try {

            String projectId = zlEvent.getProjectId();
            String url = uploadInfo.getCallback();
            // The callback URL from uploadInfo is requested as is, with both extra arguments null.
            // The event's own fields appear only in the log lines.
            HttpResponse<String> httpResponse = HttpUtil.getHttpResponse(url, null, null);
            if (httpResponse == null) {
                log.error("[uploadConversion] upload callback response is null,url={},eventLogId={}", url, zlEvent.getLogId());
                return;
            }
            // Any status other than 200 counts as a failure. It is logged once and not retried.
            if (httpResponse.getCode() != 200) {
                log.error("[uploadConversion] upload callback failed,code={},msg={},content={},url={},eventLogId={}", httpResponse.getCode(), httpResponse.getMsg(), httpResponse.getData(), url, zlEvent.getLogId());
                return;
            }

            log.info("[uploadConversion] upload callback success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}", projectId, conversion.getCode(), zlEvent.getDeviceId(),
                    zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());

        } catch (Exception e) {
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }

    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    /**
     * Ignores os and always answers with the iOS code, matching the platform forced in
     * processClick.
     */
    @Override
    public int platformNum(String os) {
        return PlatformEnum.IOS.getCode();
    }


}
