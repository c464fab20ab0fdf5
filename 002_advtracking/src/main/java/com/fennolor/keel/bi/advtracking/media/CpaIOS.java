/*
 * Processes clicks for a CPA channel whose platform is read from the user agent. Each click is
 * stamped with server time and written to the BI click log. If the click is iOS or Android, it is
 * also published as JSON to the project's Kafka click topic. No conversions are reported, and the
 * init, web and PC hooks do nothing. Errors in click handling are caught and only logged.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.CpaIOSClickEntity;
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
import com.fennolor.keel.bi.advtracking.util.UserAgentUtil;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;

import java.util.Date;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("cpa_ios")
public class CpaIOS implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(CpaIOS.class);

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
    public void uploadWebConversion(WebEventDTO webEvent) {
    }

    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {

    }

    /**
     * Changes the given DTO in place, so the BI line and the copied entity share the
     * server-assigned time, log id, type and platform.
     */
    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        try {

            // 设置系统时间到点击时间
            int eventTime = DateUtil.getCurrentSecondsTime();
            // ts, logTime and eventTime all come from one seconds reading, so they cannot disagree
            // with each other.
            clickImpressionDTO.setTs((long) eventTime);
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");

            // 计算ipua,platform
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());
            // Unlike the sibling CPA handlers, the platform is parsed from the user agent here. It
            // must be set before the reflection step so the BI line carries it.
            clickImpressionDTO.setPlatform(UserAgentUtil.getMobileOperatingSystem(clickImpressionDTO.getUa()));
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());
            // 组装输出日志的字段
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            // The line is written before publishing. A click whose platform is neither iOS nor
            // Android, or whose project has no producer, is therefore still logged.
            biLogManager.writeClickBiLog(content);


            MongoTableEnum mongoTable = null;
            CpaIOSClickEntity cpaIOSClickEntity = new CpaIOSClickEntity();
            // The copy runs first, so the explicit ts, tsDate and ipua setters afterwards take
            // precedence. The IDFA is not hashed in this handler.
            BeanCopierUtil.copyProperties(clickImpressionDTO, cpaIOSClickEntity);
            cpaIOSClickEntity.setTs(eventTime);
            cpaIOSClickEntity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            cpaIOSClickEntity.setIpua(ipua);

            // iOS and Android both map to CPA_CLICK. Any other platform value leaves mongoTable
            // null, and nothing is sent to Kafka.
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                mongoTable = MongoTableEnum.CPA_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                mongoTable = MongoTableEnum.CPA_CLICK;
            }
            // 发送到点击主题
            if (mongoTable != null) {
                // A null pid throws here and ends in the catch below, after the BI line was
                // written.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The key is the table name, a dash and the log id, for example T-42 for table
                    // name T and log id 42.
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(cpaIOSClickEntity));
                }
            }
        } catch (Exception e) {
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }

    }

    /**
     * This channel reports no conversions; the call returns without any effect.
     */
    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {


    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    /**
     * Returns 0 whatever os is passed in.
     */
    @Override
    public int platformNum(String os) {
        return 0;
    }


}
