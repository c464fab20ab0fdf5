/*
 * Handles clicks and in-app conversions for this media. processClick stamps the click DTO, derives
 * its platform from os, and strips an underscore suffix from the iOS caid fields. It then writes a
 * BI log line and puts MD5 device ids into a click entity, which is sent as JSON through the
 * project's Kafka click producer. uploadConversion fills placeholders in the callback URL carried
 * by the click and calls it with a GET. No configuration is read; processClick swallows any
 * exception, and uploadConversion does the same after its conversion lookup.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.ZhihuConversion;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ZhihuClickEntity;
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

@Service
public class Zhihu implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(Zhihu.class);

    @Autowired
    AttributionManager attributionManager;
    @Autowired
    KafkaManager kafkaManager;
    @Autowired
    BiLogManager biLogManager;

    /**
     * Both init methods are empty, because upload targets come from each click's own callback URL
     * and not from config.
     */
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
            // 设置logId
            int eventTime = DateUtil.getCurrentSecondsTime();
            // One seconds timestamp drives logTime, eventTime, ts and tsDate, so they all agree.
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            // The log id is needed before the Kafka send, because it ends the message key.
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            // "0" maps to Android, "1" to iOS, and anything else, including null, to unknown,
            // matching platformNum.
            if ("0".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("1".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());

                // A caid may carry a suffix after an underscore. "abc_20220111" splits into two
                // parts and keeps "abc". A value with no underscore, with two or more underscores,
                // or ending in a bare underscore (whose trailing empty part split drops) stays as
                // sent.
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    String[] caid1Array = clickImpressionDTO.getCaid1().split("_");
                    if (caid1Array.length == 2) {
                        clickImpressionDTO.setCaid1(caid1Array[0]);
                    }
                }

                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    String[] caid2Array = clickImpressionDTO.getCaid2().split("_");
                    if (caid2Array.length == 2) {
                        clickImpressionDTO.setCaid2(caid2Array[0]);
                    }
                }
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            // bi日志
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            // The BI line holds the stripped but unhashed caids and the raw oaid, because hashing
            // happens only on the entity below.
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;
            ZhihuClickEntity entity = new ZhihuClickEntity();
            // The entity starts from the DTO's properties, then ts, tsDate and ipua are set
            // explicitly.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);

            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    // The entity's caid1 and caid2 are set to the MD5 of the stripped values, only
                    // when those values have text.
                    entity.setCaid1(Util.md5(clickImpressionDTO.getCaid1()));
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(Util.md5(clickImpressionDTO.getCaid2()));
                }
                // idfa is copied as the received md5 only when it has text and is not the one
                // excluded hash.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5()) && !"9f89c84a559f573636a47ff8daed0d33".equals(clickImpressionDTO.getIdfa_md5())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
                // This media always uses the non-booking tables; the booking flag is never read.
                mongoTable = MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                // The Android oaid is hashed here from its raw value; empty values and the
                // all-zero UUID string are skipped.
                if (StringUtils.hasText(clickImpressionDTO.getOaid()) && !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getOaid())) {
                    entity.setOaid(Util.md5(clickImpressionDTO.getOaid()));
                }
                mongoTable = MongoTableEnum.ANDROID_CLICK;
            }
            // Unknown platforms leave mongoTable null, so no message is sent; a missing producer
            // is only logged.
            if (mongoTable != null) {
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The key is the table name, a hyphen and the log id, and the value is the
                    // entity as JSON.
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
        // Events without a mapped conversion return before any URL work.
        ZhihuConversion conversion = ZhihuConversion.fromValue(zlEvent.getEventName());
        if (conversion == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            // The callback is used as a URL template. String.replace swaps every __EVENTTYPE__ for
            // the conversion code and every __TIMESTAMP__ for the event's receive time, so
            // "t=__EVENTTYPE__" becomes "t=" followed by the code.
            String url = uploadInfo.getCallback();
            url = url.replace("__EVENTTYPE__", conversion.getCode());
            url = url.replace("__TIMESTAMP__", zlEvent.getReceiveTime());
            // __EVENTVALUE__ is replaced with the amount only for PAY events with a non-empty
            // amount; in every other case the placeholder stays in the URL.
            if (ZhihuConversion.PAY.equals(conversion) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                url = url.replace("__EVENTVALUE__", zlEvent.getCurrencyAmount());
            }

            // The response is not read; success is logged whenever the GET returns without
            // throwing.
            HttpUtil.get(url, null, null);

            log.info("[uploadConversion] upload conversion success,projectId={},deviceId={},eventName={},eventLogId={},payAmount={}",
                    projectId,
                    zlEvent.getDeviceId(),
                    zlEvent.getEventName(),
                    zlEvent.getLogId(),
                    zlEvent.getCurrencyAmount());

        } catch (Exception e) {
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
    }

    @Override
    public int platformNum(String os) {
        if ("0".equals(os)) {
            return PlatformEnum.ANDROID.getCode();
        } else if ("1".equals(os)) {
            return PlatformEnum.IOS.getCode();
        } else {
            return PlatformEnum.UNKNOWN.getCode();
        }
    }
}
