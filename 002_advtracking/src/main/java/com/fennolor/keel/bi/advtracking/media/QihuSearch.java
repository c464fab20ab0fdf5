/*
 * Tracks clicks from a search ad channel and uploads conversions back to it. `init(String,
 * Element)` fills `mediaInfos` with each project's upload URL, key and secret.
 * `uploadPcConversion` reads that map, so it needs `init` to have run for the event's project
 * first. `processPcClick` writes a pipe-delimited BI log line and saves a Mongo record.
 * `processClick` stamps time and log id, infers the platform, writes a BI log line and sends the
 * entity to the project's Kafka producer. Both upload methods map event names through
 * `QihuSearchConversion`, skip unmapped events, and log failures instead of throwing.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.QihuSearchConversion;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.PcClickEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.QihuSearchClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.QihuConversionRequest;
import com.fennolor.keel.bi.advtracking.model.QihuConversionRequestData;
import com.fennolor.keel.bi.advtracking.model.QihuConversionRequestDataDetail;
import com.fennolor.keel.bi.advtracking.model.QihuConversionResponse;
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

@Service
public class QihuSearch implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(QihuSearch.class);

    @Autowired
    DynamicMongoTemplate dynamicMongoTemplate;

    @Autowired
    AttributionManager attributionManager;

    @Autowired
    KafkaManager kafkaManager;

    @Autowired
    BiLogManager biLogManager;

    /**
     * Per-project media settings keyed by project id, written only by `init(String, Element)`;
     * calling it again for the same project replaces the earlier entry.
     */
    final Map<String, MediaInfo> mediaInfos = new HashMap<>();

    /**
     * Does nothing, so settings are taken only through the project-scoped overload below.
     */
    @Override
    public void init(Element ele) {

    }

    @Override
    public void init(String projectId, Element ele) {
        // dom4j returns null for an absent attribute, so a missing attribute leaves a null field
        // in `MediaInfo` rather than failing here.
        String mediaName = ele.attributeValue("name");
        String pcConversionUploadUrl = ele.attributeValue("pc_conversion_upload_url");
        String appKey = ele.attributeValue("app_key");
        String appSecret = ele.attributeValue("app_secret");
        MediaInfo mediaInfo = new MediaInfo(mediaName, pcConversionUploadUrl, appKey, appSecret);
        mediaInfos.put(projectId, mediaInfo);
    }

    /**
     * Gets the log id once and uses it both in the BI line and on the saved entity, so the log
     * line and the Mongo record share one id.
     */
    @Override
    public void processPcClick(final PcClickDTO pcClickDTO) {
        // 记录媒体点击bi log
        StringBuilder sb = new StringBuilder();
        sb.append(pcClickDTO.getLogTime()).append('|');
        sb.append(pcClickDTO.getEventTime()).append('|');
        sb.append(pcClickDTO.getDeviceTimezone()).append('|');
        Long clickLogId = biLogManager.getLogId();
        sb.append(clickLogId).append('|');
        sb.append(LogTypeEnum.ZLPCCLICK.getCode()).append('|');
        sb.append(pcClickDTO.getProjectId()).append('|');
        sb.append(pcClickDTO.getPlatform()).append('|');
        sb.append(pcClickDTO.getBrowserId()).append('|');
        sb.append(pcClickDTO.getMedia()).append('|');
        sb.append(pcClickDTO.getClickId()).append('|');
        // This adds an empty column, so every later column keeps its fixed position in the line.
        sb.append('|');// mediaclid为空串
        // Writing the hash back onto the DTO lets the property copy below carry it into the entity
        // as well.
        String clidMd5 = Util.md5(pcClickDTO.getClickId());
        pcClickDTO.setClidMd5(clidMd5);
        sb.append(clidMd5).append('|');
        sb.append(pcClickDTO.getUa()).append('|');
        sb.append(pcClickDTO.getPromotionUrl()).append('|');
        sb.append(pcClickDTO.getIp()).append('|');
        sb.append(DateUtil.getCurrentSecondsTime()).append('|');
        sb.append(pcClickDTO.getSendTime());
        biLogManager.writeClickBiLog(sb.toString());
        // 保存点击记录
        PcClickEntity entity = new PcClickEntity();
        // The setters after this copy overwrite or add fields, so they must stay after it.
        BeanCopierUtil.copyProperties(pcClickDTO, entity);
        entity.setMediaName(MediaEnum.QIHU_SEARCH.getDesc());
        entity.setClickLogId(clickLogId);
        entity.setClickTime(pcClickDTO.getLogTime());
        entity.setClickTs(pcClickDTO.getEventTime());
        // The event time in seconds is narrowed to int before conversion to milliseconds for the
        // date field.
        entity.setTsDate(new Date(DateUtil.secondToMillis(pcClickDTO.getEventTime().intValue())));
        dynamicMongoTemplate.save(pcClickDTO.getProjectId(), entity, MongoTableEnum.PC_CLICK.getName());
    }

    /**
     * The whole body sits in one try, so any failure is logged with the DTO and that click is
     * dropped without rethrowing.
     */
    @Override
    public void processClick(final ClickImpressionDTO clickImpressionDTO) {
        try {
            // Event time is the server's current second, not a client value; the log time is that
            // second formatted in the default timezone, and the timezone label is fixed.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE.intValue(), DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(),clickImpressionDTO.getUa());

            // A non-blank IDFA marks the click as iOS, and everything else counts as Android, so
            // the branch below sets one of the two tables from this choice.
            if(StringUtils.hasText(clickImpressionDTO.getIdfa())){
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
            }else {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            }

            // Written after the platform is set, so the BI line includes it.
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO,ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;
            QihuSearchClickEntity entity = new QihuSearchClickEntity();
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            // On iOS the IDFA is stored as its md5 only when it is non-blank and not the all-zero
            // value; otherwise `setIdfa` is not called, and the entity keeps whatever the copy
            // step gave it.
            if(PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if(StringUtils.hasText(clickImpressionDTO.getIdfa()) && !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa())) {
                    entity.setIdfa(Util.md5(clickImpressionDTO.getIdfa()));
                }
                mongoTable =  MongoTableEnum.IOS_CLICK;
            }else if(PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())){
                // On Android the already hashed OAID is stored unless it is blank or equals the
                // fixed hex value, which is treated as no OAID.
                if(StringUtils.hasText(clickImpressionDTO.getOaid_md5()) && !"9f89c84a559f573636a47ff8daed0d33".equals(clickImpressionDTO.getOaid_md5())){
                    entity.setOaid(clickImpressionDTO.getOaid_md5());
                }
                mongoTable = MongoTableEnum.ANDROID_CLICK;
            }
            if(mongoTable != null ) {
                // The producer is looked up by the click's `pid` as a string; if none is
                // registered, the click is only logged and not sent.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if(topicProducer == null){
                    log.error("[processClick] topic producer not exist,projectId={}",clickImpressionDTO.getPid());
                }else{
                    // The message key is the table name, a dash and the log id; for log id 12345
                    // it is the table name followed by "-12345".
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
                }
            }
        }catch (Exception e){
            log.error("[processClick] process click exception,clickImpression={}",clickImpressionDTO,e);
        }

    }

    /**
     * Web events are not uploaded for this media; the method does nothing.
     */
    @Override
    public void uploadWebConversion(final WebEventDTO webEvent) {
    }

    /**
     * Uploads a conversion through the click's callback URL with a GET request. Unmapped event
     * names return before the try, with no log.
     */
    @Override
    public void uploadConversion(final MediaConversionUploadInfo uploadInfo, final ZlinappeventDTO zlEvent) {
        // 转化映射
        QihuSearchConversion conversionEnum = QihuSearchConversion.getCodeByZlEvent(zlEvent.getEventName());
        if( conversionEnum == null){
            return;
        }
        try {

            String projectId = zlEvent.getProjectId();
            String url = uploadInfo.getCallback();
            // Placeholders are filled in the URL text. For a callback like
            // `...&event=__event__&value=__value__`, a pay event with amount "30" gets the mapped
            // code and 30; a pay event without an amount, or any other event, keeps the literal
            // `__value__`.
            url = url.replace("__event__", conversionEnum.getCode());
            if(QihuSearchConversion.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())){
                url = url.replace("__value__", zlEvent.getCurrencyAmount());
            }

            // No extra parameters or headers are sent; a body that cannot be parsed into the
            // response type leads to the null branch below.
            String response = HttpUtil.get(url,null,null);
            QihuConversionResponse conversionResponse = JsonUtil.jsonToObject(response,QihuConversionResponse.class);
            if(conversionResponse == null){
                log.error("[uploadConversion] upload conversion response is null,projectId={},url={},response={},eventLogId={}",projectId,url,response,zlEvent.getLogId());
                return;
            }
            // Only `errno` 0 counts as success; any other value is logged with the returned error
            // text and the final URL.
            if(conversionResponse.getErrno() != 0){
                // 上报失败
                log.error("[uploadConversion] upload conversion failed,projectId={},code={},result={},url={},eventLogId={}",projectId,
                conversionResponse.getErrno(),conversionResponse.getError(),url,zlEvent.getLogId());
                return;
            }
            log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",projectId,zlEvent.getEventName(),zlEvent.getDeviceId(),zlEvent.getEventName(),zlEvent.getLogId(),zlEvent.getCurrencyAmount());
        }catch (Exception e){
            log.error("[uploadConversion] upload conversion exception,zlEvent={}",zlEvent,e);
        }
    }

    /**
     * Posts a signed JSON conversion for a PC click. A project without settings from `init` is
     * logged and skipped before the event mapping is checked.
     */
    @Override
    public void uploadPcConversion(final MediaPcConversionUploadInfo uploadInfo, final ZlinappeventDTO zlEvent) {
        try {
            String projectId = zlEvent.getProjectId();
            MediaInfo mediaInfo = mediaInfos.get(projectId);
            if(mediaInfo == null){
                log.error("[uploadPcConversion] project media info not exist,projectId={},mediaProjectIds={},zlEvent={}",
                projectId,mediaInfos.keySet(),zlEvent);
                return;
            }
            // 转化映射
            QihuSearchConversion conversionEnum = QihuSearchConversion.getCodeByZlEvent(zlEvent.getEventName());
            if( conversionEnum == null){
                return;
            }
            QihuConversionRequest qihuConversionRequest = new QihuConversionRequest();
            QihuConversionRequestData qihuConversionRequestData = new QihuConversionRequestData();
            qihuConversionRequest.setData(qihuConversionRequestData);
            qihuConversionRequestData.setRequestTime(DateUtil.getCurrentSecondsTime());
            // This fixed industry tag is sent with every PC conversion built here.
            qihuConversionRequestData.setDataIndustry("ocpc_ps_convert");
            QihuConversionRequestDataDetail qihuConversionRequestDataDetail = new QihuConversionRequestDataDetail();
            qihuConversionRequestData.setDataDetail(qihuConversionRequestDataDetail);
            qihuConversionRequestDataDetail.setQhclickid(uploadInfo.getPcClickId());
            qihuConversionRequestDataDetail.setEvent(conversionEnum.getCode());
            // The event time string must parse as an integer; otherwise `NumberFormatException` is
            // caught at the bottom and nothing is sent.
            qihuConversionRequestDataDetail.setEventTime(Integer.valueOf(zlEvent.getEventTime()));
            if(QihuSearchConversion.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())){
                Map<String,Object> eventParam = new HashMap<>();
                // The amount must parse as a whole number. An amount like "9.99" throws, lands in
                // the catch block, and the upload is skipped.
                eventParam.put("score",Long.valueOf(zlEvent.getCurrencyAmount()));
                qihuConversionRequestDataDetail.setEventParam(eventParam);
            }

            String requestBody = JsonUtil.objectToJson(qihuConversionRequest);
            // The signature is the md5 of the secret followed by the exact body string. The same
            // string is posted below, so the body must not be rebuilt or reformatted after
            // signing.
            String appSign = Util.md5( mediaInfo.getAppSecret() + requestBody);
            Headers requestHeader = new Headers.Builder()
            .add("App-Key", mediaInfo.getAppKey())
            .add("App-Sign", appSign)
            .build();
            // The URL, key and secret all come from the project's `MediaInfo`, so a project
            // configured without them fails inside the try and is only logged.
            String response = HttpUtil.postJson(mediaInfo.getPcConversionUploadUrl(),requestBody,requestHeader);
            QihuConversionResponse conversionResponse = JsonUtil.jsonToObject(response,QihuConversionResponse.class);
            if(conversionResponse == null){
                log.error("[uploadConversion] upload conversion response is null,projectId={},url={},params={},response={},eventLogId={}",
                projectId,mediaInfo.getPcConversionUploadUrl(),requestBody,response,zlEvent.getLogId());
                return;
            }
            // A nonzero `errno` is logged with the request body to help match the failed upload,
            // then the method returns.
            if(conversionResponse.getErrno() != 0){
                // 上报失败
                log.error("[uploadConversion] upload conversion failed,projectId={},code={},result={},url={},params={},eventLogId={}",projectId,
                conversionResponse.getErrno(),conversionResponse.getError(),mediaInfo.getPcConversionUploadUrl(),requestBody,zlEvent.getLogId());
                return;
            }
            log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",projectId,zlEvent.getEventName(),zlEvent.getDeviceId(),zlEvent.getEventName(),zlEvent.getLogId(),zlEvent.getCurrencyAmount());
        }catch (Exception e){
            log.error("[uploadConversion] upload conversion exception,zlEvent={}",zlEvent,e);
        }
    }

    @Override
    public int platformNum(final String os) {
        // Returns 0 for every `os` value, including null.
        return 0;
    }

    /**
     * Holds one project's settings. Lombok's all-args constructor takes the fields in declaration
     * order, which the call in `init` relies on.
     */
    @Data
    @AllArgsConstructor
    private static class MediaInfo{
        private String name;
        private String pcConversionUploadUrl;
        private String appKey;
        private String appSecret;
    }
}
