/*
 * Records ad clicks for one media platform. processClick stamps the click with one server time in
 * seconds, a log id and the click log type, and writes it as a BI log line. It then copies the
 * click into a click entity and publishes it as JSON through the project's Kafka click producer.
 * Only iOS, Android and Harmony clicks are published; other platforms are only BI-logged. The
 * other interface methods have empty bodies, and platformNum returns 0, so configuration and
 * conversion uploads do nothing here.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.MarketingClickEntity;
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

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Marketing广告平台
 */
@Service
public class Marketing implements AdvTrackingProcess
{
    private static final Logger log = LoggerFactory.getLogger(Marketing.class);

    /**
     * Supplies the per-project producer that processClick publishes click entities through.
     */
    @Autowired
    KafkaManager kafkaManager;

    /**
     * Issues the log id stamped on each click and writes the click BI log line.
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
            // One server timestamp feeds ts, logTime, eventTime and the entity's ts and tsDate, so
            // every copy of the click carries the same instant.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setTs((long)eventTime);
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            // The zone label is fixed text and does not come from Constant.DEFAULT_TIMEZONE, which
            // formats logTime above.
            clickImpressionDTO.setDTimezone("UTC+0800");
            // The log id has to be set before the BI log is built and the entity is copied,
            // because it goes into the log line and into the Kafka message key.
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            // ipua is a local value, not a DTO field, so the BI log line does not carry it; only
            // the entity gets it below.
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            //biLog
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            // The BI log is written before publishing, so a failed publish still leaves the log
            // line, while an exception here skips publishing through the catch.
            biLogManager.writeClickBiLog(content);

            //mongodb
            MongoTableEnum mongoTable = null;
            MarketingClickEntity entity = new MarketingClickEntity();
            // Properties with matching names are copied first; ts, tsDate and ipua are then set
            // directly from the int server time and the local value.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            // The platform code picks the table name for the Kafka key; a platform matching none
            // of these three leaves mongoTable null, and nothing is sent.
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                mongoTable = MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                mongoTable = MongoTableEnum.ANDROID_CLICK;
            } else if (PlatformEnum.HARMONY.getCode().equals(clickImpressionDTO.getPlatform())) {
                mongoTable = MongoTableEnum.HARMONY_CLICK;
            }
            //发送kafka
            if (mongoTable != null) {
                // getPid() must be non-null, or toString throws and the catch below only logs it.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The key is the table name, a hyphen and the log id; the value is the whole
                    // entity as JSON.
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
                }
            }
        } catch (Exception e) {
            // Every exception is logged with the DTO and swallowed, so the caller never sees a
            // failure.
            log.error("[processClick] process click exception,clickImpression={}",clickImpressionDTO, e);
        }



    }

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
        // Returns 0 for every os value.
        return 0;
    }
}
