/*
 * Handles Tencent brand clicks. processClick stamps each click with server time, a BI log id and a
 * platform taken from the os name, then writes it to the click BI log. For iOS or Android clicks
 * it also sends an entity copy to the project's Kafka click topic. The other interface methods
 * have empty bodies, and processClick logs its own exceptions instead of throwing them.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.TencentPinpaiClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.ReflectUtil;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 腾讯品牌：点击只按ip、ua归因，不回传转化
 */
@Slf4j
@Service("tencent_pinpai")
public class TencentPinpai implements AdvTrackingProcess {

    /**
     * Field-injected by Spring; only processClick uses the two managers.
     */
    @Autowired
    KafkaManager kafkaManager;
    @Autowired
    BiLogManager biLogManager;

    /**
     * Left empty: this media reads nothing from its configuration element.
     */
    @Override
    public void init(Element ele) {

    }

    @Override
    public void init(String projectId, Element ele) {

    }

    /**
     * PC clicks are accepted and dropped without any log.
     */
    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {

    }

    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        try {
            // The server's receive time in seconds drives logTime, eventTime and the stored ts;
            // any time sent with the click is not used for these.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            // The log id must be set before the BI log line and the Kafka key are built, since
            // both use it.
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            //生成ipua
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            //操作系统 android / ios
            if ("android".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                // os is matched by name without regard to case, e.g. iOS maps to IOS; null or any
                // other value gives UNKNOWN.
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("ios".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            //biLog日志内容处理
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            // The BI log line is written for every click, including UNKNOWN-platform clicks that
            // never reach Kafka.
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;
            TencentPinpaiClickEntity entity = new TencentPinpaiClickEntity();
            // The copy runs after the platform, log id and time fields are set, so the entity
            // carries them; ts is then set to the receive seconds.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            // java.util.Date counts milliseconds, so the seconds value is converted first.
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);

            // Only the two mobile platforms pick a table, which leaves mongoTable null for
            // UNKNOWN.
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                mongoTable = MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                mongoTable = MongoTableEnum.ANDROID_CLICK;
            }

            //ios和android需要保存到mongodb进行归因
            if (mongoTable != null) {
                // getPid().toString() throws on a null pid; the catch below logs that and nothing
                // is sent.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                // With no producer configured for the project, the click stays in the BI log but
                // is not forwarded.
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The key is the table name, a hyphen and the log id, so a table named T and
                    // log id L give T-L; the char '-' joins as text because a String is on the
                    // left.
                    topicProducer.send(mongoTable.getName() + '-' + clickImpressionDTO.getLogId(),
                            JsonUtil.objectToJson(entity));
                }
            }
        } catch (Exception e) {
            // Any exception thrown in the method is logged with the DTO and swallowed, so the
            // caller cannot see the failure.
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }
    }

    /**
     * The conversion hooks are empty, so events routed to this media produce no upload and no log.
     */
    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {

    }

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    @Override
    public int platformNum(String os) {
        // Uses the same mapping as processClick: the names android and ios in any case, and
        // UNKNOWN for everything else, including null.
        if ("android".equalsIgnoreCase(os)) {
            return PlatformEnum.ANDROID.getCode();
        } else if ("ios".equalsIgnoreCase(os)) {
            return PlatformEnum.IOS.getCode();
        }
        return PlatformEnum.UNKNOWN.getCode();
    }
}
