/*
 * Records clicks for this media. It normalises the click DTO, writes it to the bi click log, and
 * sends a click entity as JSON to the project's Kafka click producer. The os values here are the
 * words "android" and "ios", and a booking flag chooses between booking and ordinary click tables.
 * Only md5 device ids are copied into the entity, and only when they differ from one fixed hash
 * value. The conversion and PC methods do nothing.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ToutiaoXgltClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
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
import org.springframework.util.StringUtils;

@Slf4j
@Service("toutiao_lark_office")
public class ToutiaoLarkOffice implements AdvTrackingProcess {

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
     * Exceptions from any step are caught at the end, logged with the whole DTO, and not retried.
     */
    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        try {
            // Divides the incoming ts by 1000, so 5000 becomes 5. The entity's ts is replaced with
            // server seconds below, so the divided value survives only in the bi log.
            clickImpressionDTO.setTs(clickImpressionDTO.getTs() / 1000);
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime,
                    Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));

            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            //生成ipua
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            // The match is exact and case-sensitive, so "Android" or null becomes UNKNOWN. That
            // leaves mongoTable null, and the click is logged but not sent.
            if ("android".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("ios".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            //mid3不为"0"时写入creative_id字段
            if (!"0".equals(clickImpressionDTO.getMid3())) {
                clickImpressionDTO.setCreative_id(clickImpressionDTO.getMid3());
            }

            //biLog日志内容处理
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;
            ToutiaoXgltClickEntity entity = new ToutiaoXgltClickEntity();
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            // These are set after the copy so they override any same-named copied values.
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);

            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                // The booking flag alone decides between the booking table and the plain table for
                // the platform.
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK;

                // idfa is filled from idfa_md5 only when the hash has text and is not the fixed
                // value shown. The oaid check below follows the same rule.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5()) &&
                        !"9f89c84a559f573636a47ff8daed0d33".equals(clickImpressionDTO.getIdfa_md5())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK;

                if (StringUtils.hasText(clickImpressionDTO.getOaid_md5()) &&
                        !"9f89c84a559f573636a47ff8daed0d33".equals(clickImpressionDTO.getOaid_md5())) {
                    entity.setOaid(clickImpressionDTO.getOaid_md5());
                }
            }

            if(mongoTable != null) {
                // A null pid throws and lands in the catch block. A missing producer is logged and
                // the click dropped. The key has the form "<table name>-<logId>".
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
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

    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    @Override
    public int platformNum(String os) {
        // Uses the same word mapping as processClick, so "0" or "1" return UNKNOWN here.
        if ("android".equals(os)) {
            return PlatformEnum.ANDROID.getCode();
        }
        if ("ios".equals(os)) {
            return PlatformEnum.IOS.getCode();
        }
        return PlatformEnum.UNKNOWN.getCode();
    }
}
