/*
 * Turns media click callbacks into BI log lines and Kafka click records, and reports in-app
 * conversions back to the media. processClick normalizes a click: timestamps in seconds, a
 * platform from the os code, lowercased md5 ids and iOS caids ranked by version. It writes the
 * click to the BI log, then builds a per-platform entity and sends it as JSON through the
 * project's click producer. uploadConversion maps an event to a conversion type and sends it by
 * HTTP GET to the callback URL, then logs the parsed response. Both methods catch every exception
 * and only log it.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.UcConversion;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.UcClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.UcConversionResponse;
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

import lombok.extern.slf4j.Slf4j;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class Uc implements AdvTrackingProcess{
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
    public void init(String pid, Element ele) {

    }

    @Override
    public void processPcClick(PcClickDTO click) {

    }

    @Override
    public void processClick(ClickImpressionDTO clickImpression) {
        try {
            // Integer division truncates, so a ts of 1700000000123 becomes 1700000000 and replaces
            // the caller's value.
            clickImpression.setTs(clickImpression.getTs() / 1000);
            // One server time reading feeds logTime, eventTime and the entity's ts and tsDate, so
            // all four agree.
            int currentSecondTime = DateUtil.getCurrentSecondsTime();
            clickImpression.setLogTime(DateUtil.zoneFormat(currentSecondTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpression.setEventTime(String.valueOf(currentSecondTime));
            clickImpression.setDTimezone("UTC+0800");
            clickImpression.setLogId(biLogManager.getLogId());
            clickImpression.setLogType(LogTypeEnum.ZLCLICK.getCode());
            // Computed from the raw ip and ua here, but only stored on the entity further down.
            String ipua = DeviceInfoUtil.getIpUa(clickImpression.getIp(), clickImpression.getUa());
            // "1" maps to Android and "0" to iOS; any other os value, null included, becomes
            // UNKNOWN. platformNum uses the same mapping.
            if ("1".equalsIgnoreCase(clickImpression.getOs())) {
                //android
                clickImpression.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("0".equalsIgnoreCase(clickImpression.getOs())) {
                //ios
                clickImpression.setPlatform(PlatformEnum.IOS.getCode());
                if (StringUtils.hasText(clickImpression.getIdfa_md5())) {
                    clickImpression.setIdfa_md5(clickImpression.getIdfa_md5().toLowerCase());
                }

                if (StringUtils.hasText(clickImpression.getCaid())) {
                    // The caid parameter is a URL-encoded JSON array of IOSCaid objects. A
                    // decoding or parsing exception is caught by the outer catch and drops the
                    // whole click.
                    String caid = URLDecoder.decode(clickImpression.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {
                    });
                    if (caidList != null && !caidList.isEmpty()) {
                        //降序排序
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion, Comparator.nullsLast(Comparator.reverseOrder())));
                        clickImpression.setCaid1(caidList.get(0).getCaid());
                        if (caidList.size() > 1) {
                            clickImpression.setCaid2(caidList.get(1).getCaid());
                        }
                    }
                }
            } else {
                //UNKNOWN
                clickImpression.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }
            // Runs before the entity is built, so the BI log holds the raw caid1 and caid2 while
            // Kafka gets their md5 values.
            String content = ReflectUtil.classFieldsToBiLog(clickImpression, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);
            //send click to kafka
            MongoTableEnum tableEnum = null;
            UcClickEntity entity = new UcClickEntity();
            // Fields are copied first; the setters after it then override ts with the server
            // seconds and add tsDate and ipua.
            BeanCopierUtil.copyProperties(clickImpression, entity);
            entity.setTs(currentSecondTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(currentSecondTime)));
            entity.setIpua(ipua);
            //ios
            if (PlatformEnum.IOS.getCode().equals(clickImpression.getPlatform())) {
                if (StringUtils.hasText(clickImpression.getCaid1())) {
                    // Hashes the raw caid before it goes to Kafka; caid2 is hashed the same way.
                    entity.setCaid1(Util.md5(clickImpression.getCaid1()));
                }
                if (StringUtils.hasText(clickImpression.getCaid2())) {
                    entity.setCaid2(Util.md5(clickImpression.getCaid2()));
                }
                // The check uses the raw idfa, which must be present and not all zeros, but the
                // value stored is idfa_md5, lowercased earlier.
                if (StringUtils.hasText(clickImpression.getIdfa()) && !"00000000-0000-0000-0000-000000000000".equals(clickImpression.getIdfa())) {
                    entity.setIdfa(clickImpression.getIdfa_md5());
                }
                tableEnum = MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpression.getPlatform())) {
                if (StringUtils.hasText(clickImpression.getOaid_md5())) {
                    entity.setOaid(clickImpression.getOaid_md5().toLowerCase());
                }
                tableEnum = MongoTableEnum.ANDROID_CLICK;
            }
            if (tableEnum != null) {
                // The producer is looked up per project. A null pid throws here and the catch logs
                // it.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpression.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpression.getPid());
                } else {
                    // The record key is the table name, a dash and the click's logId.
                    topicProducer.send(tableEnum.getName() + "-" + clickImpression.getLogId(), JsonUtil.objectToJson(entity));
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so a bad click is dropped without being retried.
            log.error("[processClick] process click exception,clickImpression={}", clickImpression, e);
        }
    }

    @Override
    public void uploadWebConversion(WebEventDTO event) {

    }

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // Returns before any HTTP call when the event name has no UcConversion mapping.
        UcConversion ucConversion = UcConversion.fromValue(zlEvent.getEventName());
        if (ucConversion == null) {
            //不是要上报的event
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            String url = uploadInfo.getCallback();
            Map<String, Object> params = new HashMap<>();
            //params
            if (PlatformEnum.IOS.getCode().toString().equals(zlEvent.getPlatform())) {
                if (StringUtils.hasText(zlEvent.getIdfa()) && !"00000000-0000-0000-0000-000000000000".equals(zlEvent.getIdfa())) {
                    params.put("idfa", zlEvent.getIdfa());
                }
            } else if (PlatformEnum.ANDROID.getCode().toString().equals(zlEvent.getPlatform())) {
                if (StringUtils.hasText(zlEvent.getImei())) {
                    // The IMEI is never sent in plain form; only its md5 goes out, as imei_sum.
                    params.put("imei_sum", Util.md5(zlEvent.getImei()));
                }

                if (StringUtils.hasText(zlEvent.getOaid()) && !"00000000-0000-0000-0000-000000000000".equals(zlEvent.getOaid())) {
                    params.put("oaid",zlEvent.getOaid());
                }
            }
            // receiveTime is parsed as seconds and sent in milliseconds, so "1700000000" becomes
            // 1700000000000. A non-numeric value throws and is caught below.
            params.put("event_time", Long.parseLong(zlEvent.getReceiveTime()) * 1000);
            params.put("type", ucConversion.getCode());
            // money is added only for PAY events that have an amount.
            if (UcConversion.PAY.getEvent().equals(zlEvent.getEventName())) {
                //分
                if (StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                    //元
                    params.put("money", DecimalUtil.doubleKeepTwoNumber(Long.parseLong(zlEvent.getCurrencyAmount()) * 1D / 100));
                }
            }
            String msg = HttpUtil.get(url, params, null);
            // A null parse result, a non-zero code and code 0 are logged as no response, failure
            // and success.
            UcConversionResponse response = JsonUtil.jsonToObject(msg, UcConversionResponse.class);
            if (response == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}", url, params, msg, zlEvent.getLogId());
            } else if (response.getCode() != 0) {
                log.error("[uploadConversion] upload conversion failed,code={},ret={},msg={},url={},params={},eventLogId={},payAmount={}", response.getCode(), response.getRet(), response.getMsg(), url, params, zlEvent.getLogId(), zlEvent.getCurrencyAmount());
            } else {
                log.info("[uploadConversion] upload conversion success,projectId={},deviceId={},eventName={},eventLogId={},payAmount={}", projectId, zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
            }
        } catch (Exception e) {
            // Covers HTTP, parsing and number-format failures; nothing is retried.
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    @Override
    public int platformNum(String os) {
        // Uses the same os mapping as processClick: "1" is Android, "0" is iOS and anything else
        // is UNKNOWN.
        if ("1".equalsIgnoreCase(os)) {
            //android
            return PlatformEnum.ANDROID.getCode();
        } else if ("0".equalsIgnoreCase(os)) {
            //ios
            return PlatformEnum.IOS.getCode();
        }
        return PlatformEnum.UNKNOWN.getCode();
    }
}
