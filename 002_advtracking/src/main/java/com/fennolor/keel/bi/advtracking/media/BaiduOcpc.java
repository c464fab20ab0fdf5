/*
 * Records Baidu ad clicks and reports conversions back to the Baidu OCPC endpoint configured for
 * each project. The init overload that takes a project id stores that project's upload URL and
 * token in a shared map, and all three upload methods read from it, so a project must be
 * initialised before its conversions can be sent; otherwise the event is logged and dropped. PC
 * clicks become a pipe-delimited BI log line and a Mongo document. Mobile clicks are stamped with
 * server time, written to the BI log, and published to the project's Kafka click topic only for
 * iOS or Android. Each conversion maps the event name to a conversion type and POSTs a one-entry
 * JSON request. The outcome is logged from the response header status, and exceptions are logged
 * rather than thrown.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.BaiduOcpcConversion;
import com.fennolor.keel.bi.advtracking.constant.enumeration.BaiduOcpcPlatform;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.BaiduOcpcEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.PcClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.model.BaiduOcpcConversionData;
import com.fennolor.keel.bi.advtracking.model.BaiduOcpcConversionRequest;
import com.fennolor.keel.bi.advtracking.model.BaiduOcpcConversionResponse;
import com.fennolor.keel.bi.advtracking.model.BaiduWebEventValue;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.ReflectUtil;
import com.fennolor.keel.bi.advtracking.util.UserAgentUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import okhttp3.Headers;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("baidu_ocpc")
public class BaiduOcpc implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(BaiduOcpc.class);

    /**
     * Stores PC click documents in the project's own database, chosen by the project id passed to
     * save.
     */
    @Autowired
    DynamicMongoTemplate dynamicMongoTemplate;

    /**
     * Supplies the Kafka producer for mobile click events, looked up per project id.
     */
    @Autowired
    KafkaManager kafkaManager;

    /**
     * Issues the log ids that tie BI log lines to the stored or published click records, and
     * writes the click BI lines.
     */
    @Autowired
    BiLogManager biLogManager;

    /**
     * Upload settings for one project, taken from XML attributes; a field is null when its
     * attribute is absent, as dom4j's attributeValue returns null for a missing attribute.
     */
    @Data
    @AllArgsConstructor
    private static class MediaInfo {
        private String name;
        private String conversionUploadUrl;
        private String conversionUploadToken;
    }

    /**
     * Keyed by project id; filled only by init(projectId, ele), and a second init for the same
     * project replaces the earlier entry.
     */
    private final Map<String, MediaInfo> mediaInfos = new HashMap<>();

    /**
     * Does nothing: this media only takes configuration per project through the other init
     * overload.
     */
    @Override
    public void init(Element ele) {
    }

    @Override
    public void init(String projectId, Element ele) {
        String mediaName = ele.attributeValue("name");
        String conversionUploadUrl = ele.attributeValue("conversion_upload_url");
        String conversionUploadToken = ele.attributeValue("conversion_upload_token");
        MediaInfo mediaInfo = new MediaInfo(mediaName, conversionUploadUrl, conversionUploadToken);
        mediaInfos.put(projectId, mediaInfo);
    }

    /**
     * Returns 0 for every os value.
     */
    @Override
    public int platformNum(String os) {
        return 0;
    }

    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {
        // Fields are joined with '|' in a fixed order, so their positions in the line are the BI
        // log format; inserting or reordering an append shifts every later column. A null getter
        // value is appended as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append(pcClickDTO.getLogTime()).append('|');
        sb.append(pcClickDTO.getEventTime()).append('|');
        sb.append(pcClickDTO.getDeviceTimezone()).append('|');
        // One log id is fetched and used in both the BI line and the Mongo entity, so the two
        // records can be matched.
        Long clickLogId = biLogManager.getLogId();
        sb.append(clickLogId).append('|');
        sb.append(LogTypeEnum.ZLPCCLICK.getCode()).append('|');
        sb.append(pcClickDTO.getProjectId()).append('|');
        sb.append(pcClickDTO.getPlatform()).append('|');
        sb.append(pcClickDTO.getBrowserId()).append('|');

        sb.append(pcClickDTO.getMedia()).append('|');
        sb.append(pcClickDTO.getClickId()).append('|');
        // Appends a second separator, leaving one empty column between the click id and its MD5;
        // for click id "abc" the line reads "...|abc||<md5 of abc>|...".
        sb.append('|');
        String clidMd5 = Util.md5(pcClickDTO.getClickId());
        // The MD5 is written back onto the DTO before the property copy below, so the Mongo entity
        // carries it as well.
        pcClickDTO.setClidMd5(clidMd5);
        sb.append(clidMd5).append('|');
        sb.append(pcClickDTO.getUa()).append('|');
        sb.append(pcClickDTO.getPromotionUrl()).append('|');

        sb.append(pcClickDTO.getIp()).append('|');
        sb.append(DateUtil.getCurrentSecondsTime()).append('|');//刚写完的时间戳
        sb.append(pcClickDTO.getSendTime());  //前端上报的时间戳


        biLogManager.writeClickBiLog(sb.toString());

        PcClickEntity entity = new PcClickEntity();
        // Copies the DTO first, then overrides media name, log id and time fields with values that
        // differ in name or type from the DTO's.
        BeanCopierUtil.copyProperties(pcClickDTO, entity);
        entity.setMediaName(MediaEnum.BAIDU.getDesc());
        entity.setClickLogId(clickLogId);
        entity.setClickTime(pcClickDTO.getLogTime());
        entity.setClickTs(pcClickDTO.getEventTime());
        // Event time is in seconds and is narrowed to int before conversion to milliseconds for
        // the Date.
        entity.setTsDate(new Date(DateUtil.secondToMillis(pcClickDTO.getEventTime().intValue())));
        dynamicMongoTemplate.save(pcClickDTO.getProjectId(), entity, MongoTableEnum.PC_CLICK.getName());

    }

    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        // Any exception in this method is logged and swallowed, so the caller never sees a click
        // failure and nothing is retried.
        try {
            // Server time in seconds replaces any client time; the same value feeds ts, logTime,
            // eventTime and the entity's ts and tsDate.
            int eventTime = DateUtil.getCurrentSecondsTime();

            clickImpressionDTO.setTs((long) eventTime);
            // The log time is formatted in Constant.DEFAULT_TIMEZONE, while the timezone field is
            // set to the literal "UTC+0800".
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());
            clickImpressionDTO.setPlatform(UserAgentUtil.getMobileOperatingSystem(clickImpressionDTO.getUa()));
            // Baidu's bd_vid is used as the click id in both the BI line and the published entity.
            clickImpressionDTO.setClick_id(clickImpressionDTO.getBd_vid());
            // The IP and user-agent key goes only on the Mongo entity, not into the BI line.
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());


            // The BI line is built by reflection from the DTO's fields, so every field set above
            // must be assigned before this call to appear in it.
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;
            BaiduOcpcEntity entity = new BaiduOcpcEntity();
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            // The platform and booking flag choose the table name, which is used only as the Kafka
            // message key prefix. A null booking flag fails on unboxing and ends in the catch
            // block. Any platform other than iOS or Android leaves mongoTable null, so the click
            // is only BI-logged.
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK;
            }
            if (mongoTable != null) {
                // With log id 42, the message key is "<table name>-42" and the value is the entity
                // as JSON.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
                }
            }
        } catch (Exception e) {
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }

    }

    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {
        // Checks run in order: project config, then a known conversion type, then a parseable
        // event value. Each failure returns before any HTTP call; an unknown event name returns
        // silently without logging.
        String projectId = webEvent.getProjectId();
        MediaInfo mediaInfo = mediaInfos.get(projectId);
        if (mediaInfo == null) {
            log.error("[uploadWebConversion] project media info not exist,projectId={},mediaProjectIds={},zlEvent={}"
                    , projectId, mediaInfos.keySet(), webEvent);
            return;
        }

        BaiduOcpcConversion conversion = BaiduOcpcConversion.fromValue(webEvent.getEventName());
        if (conversion == null) {
            return;
        }
        // The event value is a JSON string; its url field becomes the log id URL that Baidu uses
        // for attribution.
        BaiduWebEventValue webEventValue = JsonUtil.jsonToObject(webEvent.getEventValue(), BaiduWebEventValue.class);
        if (webEventValue == null) {
            log.error("[uploadWebConversion] web event value parse failed,projectId={},eventValue={},zlEvent={}",
                    projectId, webEvent.getEventValue(), webEvent);
            return;
        }

        try {
            // The request holds exactly one conversion entry, carrying the project's token, the
            // log id URL, the conversion code and the device type derived from the event's
            // platform.
            Headers requestHeader = new Headers.Builder()
                    .add("Content-Type", "application/json")
                    .build();
            BaiduOcpcConversionRequest request = new BaiduOcpcConversionRequest();
            request.setToken(mediaInfo.getConversionUploadToken());
            request.setConversionTypes(new ArrayList<>());
            BaiduOcpcConversionData conversionData = new BaiduOcpcConversionData();
            request.getConversionTypes().add(conversionData);

            conversionData.setLogidUrl(webEventValue.getUrl());
            conversionData.setNewType(conversion.getCode());
            conversionData.setDeviceType(BaiduOcpcPlatform.fromValue(webEvent.getPlatform()).getCode());
            String requestBody = JsonUtil.objectToJson(request);
            // The raw response is kept so that it can be logged when it cannot be parsed into a
            // response object.
            String response = HttpUtil.postJson(mediaInfo.getConversionUploadUrl(), requestBody, requestHeader);
            BaiduOcpcConversionResponse conversionResponse = JsonUtil.jsonToObject(response, BaiduOcpcConversionResponse.class);
            // A null parse or a missing header counts as no response. A non-zero header status is
            // a rejection, logged with its description and errors, and only status 0 is logged as
            // success.
            if (conversionResponse == null || conversionResponse.getHeader() == null) {
                log.error("[uploadWebConversion] upload conversion response is null,url={},body={},response={}",
                        mediaInfo.getConversionUploadUrl(), requestBody, response);
            } else if (conversionResponse.getHeader().getStatus() != 0) {
                log.error("[uploadWebConversion] upload conversion failed,code={},msg={},errors={},url={},body={}",
                        conversionResponse.getHeader().getStatus(), conversionResponse.getHeader().getDesc(), conversionResponse.getHeader().getErrors(),
                        mediaInfo.getConversionUploadUrl(), requestBody);
            } else {
                log.info("[uploadWebConversion] upload conversion success,projectId={},deviceId={},userId={},eventName={},eventLogId={}",
                        projectId, webEvent.getDeviceId(), webEvent.getUserId(), webEvent.getEventName(), webEvent.getLogId());
            }
        } catch (Exception e) {
            log.error("[uploadWebConversion] upload conversion exception,zlEvent={}", webEvent, e);
        }
    }

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // Follows the same checks and response handling as the web upload, but builds the log id
        // URL from the click's stored jump links instead of the event payload.
        String projectId = zlEvent.getProjectId();
        MediaInfo mediaInfo = mediaInfos.get(projectId);
        if (mediaInfo == null) {
            log.error("[uploadConversion] project media info not exist,projectId={},mediaProjectIds={},zlEvent={}"
                    , projectId, mediaInfos.keySet(), zlEvent);
            return;
        }

        BaiduOcpcConversion conversion = BaiduOcpcConversion.fromValue(zlEvent.getEventName());
        if (conversion == null) {
            return;
        }

        try {
            Headers requestHeader = new Headers.Builder()
                    .add("Content-Type", "application/json")
                    .build();
            BaiduOcpcConversionRequest request = new BaiduOcpcConversionRequest();
            request.setToken(mediaInfo.getConversionUploadToken());
            request.setConversionTypes(new ArrayList<>());

            String logIdUrl;
            // The mobile jump link is used when it has non-whitespace text; otherwise the PC jump
            // link is used. Either way "?bd_vid=" plus the click id is appended: jump link
            // "/landing" with click id "123" gives "/landing?bd_vid=123".
            if (StringUtils.hasText(uploadInfo.getJumpLink())) {
                logIdUrl = uploadInfo.getJumpLink() + "?bd_vid=" + uploadInfo.getClickId();
            } else {
                logIdUrl = uploadInfo.getPcJumpLink() + "?bd_vid=" + uploadInfo.getClickId();
            }
            BaiduOcpcConversionData conversionData = new BaiduOcpcConversionData();
            request.getConversionTypes().add(conversionData);
            conversionData.setLogidUrl(logIdUrl);
            conversionData.setNewType(conversion.getCode());
            conversionData.setDeviceType(BaiduOcpcPlatform.fromValue(zlEvent.getPlatform()).getCode());
            String requestBody = JsonUtil.objectToJson(request);
            String response = HttpUtil.postJson(mediaInfo.getConversionUploadUrl(), requestBody, requestHeader);
            BaiduOcpcConversionResponse conversionResponse = JsonUtil.jsonToObject(response, BaiduOcpcConversionResponse.class);
            if (conversionResponse == null || conversionResponse.getHeader() == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},body={},response={}",
                        mediaInfo.getConversionUploadUrl(), requestBody, response);
            } else if (conversionResponse.getHeader().getStatus() != 0) {
                log.error("[uploadConversion] upload conversion failed,code={},msg={},errors={},url={},body={}",
                        conversionResponse.getHeader().getStatus(), conversionResponse.getHeader().getDesc(), conversionResponse.getHeader().getErrors(),
                        mediaInfo.getConversionUploadUrl(), requestBody);
            } else {
                log.info("[uploadConversion] upload conversion success,projectId={},deviceId={},userId={},eventName={},eventLogId={},payAmount={}",
                        projectId, zlEvent.getDeviceId(), zlEvent.getUserId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
            }
        } catch (Exception e) {
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // Same flow as uploadConversion, except that the stored promotion URL is sent as the log
        // id URL unchanged, and pay events may carry a value.
        String projectId = zlEvent.getProjectId();
        MediaInfo mediaInfo = mediaInfos.get(projectId);
        if (mediaInfo == null) {
            log.error("[uploadPcConversion] project media info not exist,projectId={},mediaProjectIds={},zlEvent={}"
                    , projectId, mediaInfos.keySet(), zlEvent);
            return;
        }

        BaiduOcpcConversion conversion = BaiduOcpcConversion.fromValue(zlEvent.getEventName());
        if (conversion == null) {
            return;
        }

        try {
            Headers requestHeader = new Headers.Builder()
                    .add("Content-Type", "application/json")
                    .build();
            BaiduOcpcConversionRequest request = new BaiduOcpcConversionRequest();
            request.setToken(mediaInfo.getConversionUploadToken());
            request.setConversionTypes(new ArrayList<>());
            BaiduOcpcConversionData conversionData = new BaiduOcpcConversionData();
            request.getConversionTypes().add(conversionData);

            conversionData.setLogidUrl(uploadInfo.getPromotionUrl());
            conversionData.setNewType(conversion.getCode());
            conversionData.setDeviceType(BaiduOcpcPlatform.fromValue(zlEvent.getPlatform()).getCode());
            // A convert value is sent only for the PAY event with a non-blank amount. The amount
            // must be an integer string: "199" sends 199, while "9.90" throws
            // NumberFormatException, which the catch block logs, and nothing is uploaded.
            if (BaiduOcpcConversion.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                conversionData.setConvertValue(Integer.valueOf(zlEvent.getCurrencyAmount()));
            }
            String requestBody = JsonUtil.objectToJson(request);
            String response = HttpUtil.postJson(mediaInfo.getConversionUploadUrl(), requestBody, requestHeader);
            BaiduOcpcConversionResponse conversionResponse = JsonUtil.jsonToObject(response, BaiduOcpcConversionResponse.class);
            if (conversionResponse == null || conversionResponse.getHeader() == null) {
                // The PC upload logs also carry the event log id, so a failed upload can be
                // matched to its source event.
                log.error("[uploadPcConversion] upload conversion response is null,url={},body={},response={},eventLogId={}",
                        mediaInfo.getConversionUploadUrl(), requestBody, response, zlEvent.getLogId());
            } else if (conversionResponse.getHeader().getStatus() != 0) {
                log.error("[uploadPcConversion] upload conversion failed,code={},msg={},errors={},url={},body={},eventLogId={}",
                        conversionResponse.getHeader().getStatus(), conversionResponse.getHeader().getDesc(), conversionResponse.getHeader().getErrors(),
                        mediaInfo.getConversionUploadUrl(), requestBody, zlEvent.getLogId());
            } else {
                log.info("[uploadPcConversion] upload conversion success,projectId={},deviceId={},eventName={},eventLogId={},payAmount={}",
                        projectId, zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
            }
        } catch (Exception e) {
            log.error("[uploadPcConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }
}
