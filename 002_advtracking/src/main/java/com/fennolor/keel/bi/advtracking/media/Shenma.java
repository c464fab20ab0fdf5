/*
 * Tracks clicks and reports conversions for one advertising media. processClick stamps a click
 * with server time, a log id and a platform, writes it to the BI click log, then builds a
 * ShenmaClickEntity and sends it as JSON to the project's Kafka click producer. uploadConversion
 * maps an in-app event to a conversion type, builds device and time parameters, sends them by GET
 * to the click's callback URL and logs the parsed result. platformNum applies the same
 * os-to-platform mapping as processClick. Both processing methods catch every exception and only
 * log it.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.ShenmaConversion;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ShenmaClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.ShenmaConversionResponse;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DecimalUtil;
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

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * @description 神马
 */
@Service
public class Shenma implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(Shenma.class);

    @Autowired
    AttributionManager    attributionManager;
    /**
     * Supplies the per-project Kafka producer that receives click entities.
     */
    @Autowired
    KafkaManager          kafkaManager;
    /**
     * Issues the log id for each click and writes its BI log line.
     */
    @Autowired
    BiLogManager          biLogManager;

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
            // The incoming ts is treated as milliseconds and cut to seconds by integer division,
            // e.g. 1700000000123 becomes 1700000000.
            clickImpressionDTO.setTs(clickImpressionDTO.getTs() / 1000);
            // Server receipt time in seconds; it feeds logTime, eventTime and the entity's ts
            // instead of the client ts.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            // This log id is later part of the Kafka message key, so it must be set before the
            // send.
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());
            // Derived from the raw ip and ua and stored on the entity as ipua.
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());
            // Comparing against the literal means a null os reaches the last branch; "1" is
            // Android, "0" is iOS, anything else is unknown.
            if ("1".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("0".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
                if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5())) {
                    // Lower-cased before the BI log and the entity copy, so both carry the same
                    // form.
                    clickImpressionDTO.setIdfa_md5(clickImpressionDTO.getIdfa_md5().toLowerCase());
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    // The caid parameter is a URL-encoded JSON array of IOSCaid objects, decoded
                    // and then parsed.
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {
                    });
                    if (caidList != null && !caidList.isEmpty()) {
                        // Sorted by version descending, so caid1 comes from the newest version and
                        // caid2 from the next; with versions 2 and 3, caid1 is the version-3 caid.
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid());
                        // caid2 is set only when the list has at least two entries.
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid());
                        }
                    }
                }
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }
            // The BI line is written before the entity and Kafka steps, so it exists even if they
            // fail.
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);

            //save click data
            MongoTableEnum mongoTable = null;
            ShenmaClickEntity entity = new ShenmaClickEntity();
            // Properties are copied first, then ts, tsDate and ipua are overwritten with
            // server-derived values.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    // The entity holds MD5 hashes of the caids, while the BI log above got the
                    // plain values.
                    entity.setCaid1(Util.md5(clickImpressionDTO.getCaid1()));
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(Util.md5(clickImpressionDTO.getCaid2()));
                }
                // An empty or all-zero IDFA leaves the entity's idfa unset; otherwise the entity
                // takes the lower-cased idfa_md5.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa()) && !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
                mongoTable = MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                // An empty oaid_md5, or one equal to this fixed hash in any case, is left off the
                // entity; others are stored lower-cased.
                if (StringUtils.hasText(clickImpressionDTO.getOaid_md5())
                        && !"9f89c84a559f573636a47ff8daed0d33".equalsIgnoreCase(clickImpressionDTO.getOaid_md5())) {
                    entity.setOaid(clickImpressionDTO.getOaid_md5().toLowerCase());
                }
                mongoTable = MongoTableEnum.ANDROID_CLICK;
            }
            if (mongoTable != null) {
                // The producer is looked up by project id; a null pid throws here and ends in the
                // catch below.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The message key is the table name, a hyphen and the log id, and the value is
                    // the entity as JSON.
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
                }
            }
        } catch (Exception e) {
            // Failures stop at this log; the caller gets no signal.
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }

    }

    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {

    }

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // Events without a mapped conversion type return before any request is built.
        ShenmaConversion conversionEnum = ShenmaConversion.getCodeByZlEvent(zlEvent.getEventName());
        if (conversionEnum == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            String url = uploadInfo.getCallback();
            Map<String, Object> params = new HashMap<>();
            // zlEvent carries the platform as text, so the enum code is compared in its string
            // form.
            if (PlatformEnum.IOS.getCode().toString().equals(zlEvent.getPlatform())) {
                if (StringUtils.hasText(zlEvent.getIdfa()) && !"00000000-0000-0000-0000-000000000000".equals(zlEvent.getIdfa())) {
                    params.put("idfa", zlEvent.getIdfa());
                }
            } else if (PlatformEnum.ANDROID.getCode().toString().equals(zlEvent.getPlatform())) {
                if (StringUtils.hasText(zlEvent.getImei())) {
                    // The IMEI is sent only as its MD5 under imei_sum.
                    params.put("imei_sum", Util.md5(zlEvent.getImei()));
                }
                if (StringUtils.hasText(zlEvent.getOaid()) && !"00000000-0000-0000-0000-000000000000".equals(zlEvent.getOaid())) {
                    params.put("oaid", zlEvent.getOaid());
                }
            }
            // The event time in seconds is sent in milliseconds, e.g. "1700000000" becomes
            // 1700000000000; a non-numeric value throws and is caught below.
            params.put("event_time", Long.parseLong(zlEvent.getEventTime()) * 1000);
            params.put("type", conversionEnum.getCode());
            // money is added only for the PAY event with an amount; the amount is read as
            // hundredths and kept to two decimals, e.g. "1999" gives 19.99.
            if (ShenmaConversion.PAY.getEvent().equals(zlEvent.getEventName()) &&
                    StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                params.put("money", DecimalUtil.doubleKeepTwoNumber(Long.parseLong(zlEvent.getCurrencyAmount()) * 1.00 / 100.00));
            }
            // The parameters go out as a GET to the callback URL taken from the upload info, and
            // the body is parsed as JSON.
            String response = HttpUtil.get(url, params, null);
            ShenmaConversionResponse conversionResponse = JsonUtil.jsonToObject(response, ShenmaConversionResponse.class);
            // A body that does not parse, or any code other than 0, is logged as a failure; only
            // code 0 reaches the success log.
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}", url, params, response, zlEvent.getLogId());
                return;
            } else if (conversionResponse.getCode() != 0) {
                log.error("[uploadConversion] upload conversion failed,code={},ret={},msg={},url={},params={},eventLogId={}",
                        conversionResponse.getCode(), conversionResponse.getRet(), conversionResponse.getMsg(), url, params, zlEvent.getLogId());
                return;
            }
            log.info("[uploadConversion] upload conversion success,projectId={},deviceId={},eventName={},eventLogId={},payAmount={}"
                    , projectId, zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
        } catch (Exception e) {
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }


    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    @Override
    public int platformNum(String os) {
        if ("1".equalsIgnoreCase(os)) {
            return PlatformEnum.ANDROID.getCode();
        } else if ("0".equalsIgnoreCase(os)) {
            return PlatformEnum.IOS.getCode();
        } else {
            return PlatformEnum.UNKNOWN.getCode();
        }
    }
}
