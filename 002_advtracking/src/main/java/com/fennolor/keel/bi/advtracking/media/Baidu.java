/*
 * Handles one ad media's tracking per project. init(projectId, ele) stores that project's
 * conversion upload URL and token, which later upload calls look up. PC clicks become a
 * pipe-delimited BI log line and a Mongo document that share one log id. Web and PC conversion
 * events are each sent as a single-item OCPC JSON request, and the reply is logged as null, failed
 * or success. A project must be registered through init before its conversions upload; otherwise
 * the upload methods log an error and return.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.enumeration.BaiduOcpcConversion;
import com.fennolor.keel.bi.advtracking.constant.enumeration.BaiduOcpcPlatform;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.PcClickEntity;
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
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import okhttp3.Headers;

import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * A Spring singleton, so mediaInfos below is one map shared by every init and upload call on this
 * bean.
 */
@Slf4j
@Service
public class Baidu implements AdvTrackingProcess {
    @Autowired
    DynamicMongoTemplate dynamicMongoTemplate;
    @Autowired
    BiLogManager biLogManager;

    /**
     * The one-argument overload does nothing; per-project settings arrive only through
     * init(projectId, ele).
     */
    @Override
    public void init(Element ele) {

    }

    /**
     * 项目id和媒体信息映射
     */
    private final Map<String, MediaInfo> mediaInfos = new HashMap<>();

    /**
     * 加载media节点
     */
    @Override
    public void init(String projectId, Element ele) {
        // dom4j returns null for a missing attribute, and such nulls are stored as they are, so a
        // missing URL or token surfaces only when an upload is attempted.
        String mediaName = ele.attributeValue("name");
        String conversionUploadUrl = ele.attributeValue("conversion_upload_url");
        String conversionUploadToken = ele.attributeValue("conversion_upload_token");
        MediaInfo mediaInfo = new MediaInfo(mediaName, conversionUploadUrl, conversionUploadToken);
        // A second media element for the same projectId replaces the earlier entry.
        mediaInfos.put(projectId, mediaInfo);
    }


    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {
        // 生成点击日志
        StringBuilder sb = new StringBuilder();
        // Appends 17 fields split by 16 pipes, and their order fixes each column's position.
        // StringBuilder writes null values as the text "null", so absent DTO fields still keep
        // their column.
        sb.append(pcClickDTO.getLogTime()).append('|');
        sb.append(pcClickDTO.getEventTime()).append('|');
        sb.append(pcClickDTO.getDeviceTimezone()).append('|');
        // 生成logId
        Long clickLogId = biLogManager.getLogId();
        sb.append(clickLogId).append('|');
        sb.append(LogTypeEnum.ZLPCCLICK.getCode()).append('|');
        sb.append(pcClickDTO.getProjectId()).append('|');
        sb.append(pcClickDTO.getPlatform()).append('|');
        sb.append(pcClickDTO.getBrowserId()).append('|');
        sb.append(pcClickDTO.getMedia()).append('|');
        sb.append(pcClickDTO.getClickId()).append('|');
        // Writes an empty column between the raw click id and its md5.
        sb.append("").append('|');
        // The hash is set on the DTO before the property copy below, so the copy can carry it into
        // the entity.
        String clidMd5 = Util.md5(pcClickDTO.getClickId());
        pcClickDTO.setClidMd5(clidMd5);
        sb.append(clidMd5).append('|');
        sb.append(pcClickDTO.getUa()).append('|');
        sb.append(pcClickDTO.getPromotionUrl()).append('|');
        sb.append(pcClickDTO.getIp()).append('|');
        // Storage time comes from the server clock, unlike the client-supplied times earlier in
        // the line.
        sb.append(DateUtil.getCurrentSecondsTime()).append('|'); // 存储时间
        sb.append(pcClickDTO.getSendTime());
        biLogManager.writeClickBiLog(sb.toString());

        // 保存点击记录到mongo
        PcClickEntity entity = new PcClickEntity();
        BeanCopierUtil.copyProperties(pcClickDTO, entity);
        // These setters run after the copy, so their values win over any same-named copied
        // properties.
        entity.setMediaName(MediaEnum.BAIDU.getDesc());
        entity.setClickLogId(clickLogId);
        entity.setClickTime(pcClickDTO.getLogTime());
        entity.setClickTs(pcClickDTO.getEventTime());
        // Event time is in seconds, e.g. 1700000000 becomes 1700000000000 ms. A null eventTime
        // throws here, after the log line has already been written.
        entity.setTsDate(new Date(DateUtil.secondToMillis(pcClickDTO.getEventTime().intValue())));

        // The project id selects where the document is stored; the collection name is fixed.
        dynamicMongoTemplate.save(pcClickDTO.getProjectId(), entity, MongoTableEnum.PC_CLICK.getName());
    }

    /**
     * Ordinary click/impression events are not handled for this media.
     */
    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {

    }

    /**
     * For web events, the page URL parsed from the event's JSON value serves as the logid URL.
     */
    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {
        String projectId = webEvent.getProjectId();
        // No entry means init was never called for this project, so nothing can be uploaded.
        MediaInfo mediaInfo = mediaInfos.get(projectId);
        if (mediaInfo == null) {
            log.error("[uploadWebConversion] project media info not exist,projectId={},mediaProjectIds={},zlEvent={}",
                    projectId, mediaInfos.keySet(), webEvent);
            return;
        }
        // Event names without a mapped conversion end the call quietly, without logging.
        BaiduOcpcConversion conversion = BaiduOcpcConversion.fromValue(webEvent.getEventName());
        if (conversion == null) {
            return;
        }
        // The URL comes from the event value, so an unparsable value stops the upload.
        BaiduWebEventValue webEventValue = JsonUtil.jsonToObject(webEvent.getEventValue(), BaiduWebEventValue.class);
        if (webEventValue == null) {
            log.error("[uploadWebConversion] web event value parse failed,projectId={},eventValue={},zlEvent={}",
                    projectId, webEvent.getEventValue(), webEvent);
            return;
        }
        try {
            // The token, conversion type and device type all travel in the JSON body; the header
            // only sets the content type.
            Headers requestHeader = new Headers.Builder().add("Content-Type", "application/json").build();
            BaiduOcpcConversionRequest request = new BaiduOcpcConversionRequest();
            request.setToken(mediaInfo.getConversionUploadToken());
            // Each request carries exactly one conversion entry.
            request.setConversionTypes(new ArrayList<>());
            BaiduOcpcConversionData conversionData = new BaiduOcpcConversionData();
            request.getConversionTypes().add(conversionData);
            conversionData.setLogidUrl(webEventValue.getUrl());
            conversionData.setNewType(conversion.getCode());
            // If the platform lookup yields null, the resulting exception is caught by the block
            // below and logged, and nothing is posted.
            conversionData.setDeviceType(BaiduOcpcPlatform.fromValue(webEvent.getPlatform()).getCode());
            String requestBody = JsonUtil.objectToJson(request);
            String response = HttpUtil.postJson(mediaInfo.getConversionUploadUrl(), requestBody, requestHeader);
            // A reply that cannot be parsed, or has no header, falls into the first branch below.
            BaiduOcpcConversionResponse conversionResponse = JsonUtil.jsonToObject(response, BaiduOcpcConversionResponse.class);
            // 日志中只记录转化数据，不记录token
            if (conversionResponse == null || conversionResponse.getHeader() == null) {
                log.error("[uploadWebConversion] upload conversion response is null,url={},body={},response={}",
                        mediaInfo.getConversionUploadUrl(), JsonUtil.objectToJson(request.getConversionTypes()), response);
            } else if (conversionResponse.getHeader().getStatus() != 0) {
                // Any header status other than 0 counts as failure; 0 is treated as success.
                log.error("[uploadWebConversion] upload conversion failed,code={},msg={},errors={},url={},body={}",
                        conversionResponse.getHeader().getStatus(), conversionResponse.getHeader().getDesc(), conversionResponse.getHeader().getErrors(), mediaInfo.getConversionUploadUrl(), JsonUtil.objectToJson(request.getConversionTypes()));
            } else {
                log.info("[uploadWebConversion] upload conversion success,projectId={},deviceId={},userId={},eventName={},eventLogId={}",
                        projectId, webEvent.getDeviceId(), webEvent.getUserId(), webEvent.getEventName(), webEvent.getLogId());
            }
        } catch (Exception e) {
            // Network, serialization and lookup errors all end here, so callers never see an
            // exception.
            log.error("[uploadWebConversion] upload conversion exception,zlEvent={}", webEvent, e);
        }
    }

    /**
     * App conversions are not uploaded for this media.
     */
    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
    }

    /**
     * Same flow as uploadWebConversion, but the logid URL is the promotion URL from uploadInfo and
     * payments can carry an amount.
     */
    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        String projectId = zlEvent.getProjectId();
        MediaInfo mediaInfo = mediaInfos.get(projectId);
        if (mediaInfo == null) {
            log.error("[uploadPcConversion] project media info not exist,projectId={},mediaProjectIds={},zlEvent={}",
                    projectId, mediaInfos.keySet(), zlEvent);
            return;
        }
        BaiduOcpcConversion conversion = BaiduOcpcConversion.fromValue(zlEvent.getEventName());
        if (conversion == null) {
            return;
        }
        try {
            Headers requestHeader = new Headers.Builder().add("Content-Type", "application/json").build();
            BaiduOcpcConversionRequest request = new BaiduOcpcConversionRequest();
            request.setToken(mediaInfo.getConversionUploadToken());
            request.setConversionTypes(new ArrayList<>());
            BaiduOcpcConversionData conversionData = new BaiduOcpcConversionData();
            request.getConversionTypes().add(conversionData);
            conversionData.setLogidUrl(uploadInfo.getPromotionUrl());
            conversionData.setNewType(conversion.getCode());
            conversionData.setDeviceType(BaiduOcpcPlatform.fromValue(zlEvent.getPlatform()).getCode());
            // The amount is sent only for the pay event with a non-blank amount. "12" becomes 12,
            // while "12.5" or non-numeric text throws NumberFormatException, which the catch below
            // logs, and the conversion is not sent.
            if (BaiduOcpcConversion.PAY.getEvent().equals(zlEvent.getEventName()) &&
                    StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                conversionData.setConvertValue(Integer.valueOf(zlEvent.getCurrencyAmount()));
            }
            String requestBody = JsonUtil.objectToJson(request);
            String response = HttpUtil.postJson(mediaInfo.getConversionUploadUrl(), requestBody, requestHeader);
            BaiduOcpcConversionResponse conversionResponse = JsonUtil.jsonToObject(response, BaiduOcpcConversionResponse.class);
            // 日志中只记录转化数据，不记录token
            if (conversionResponse == null || conversionResponse.getHeader() == null) {
                log.error("[uploadPcConversion] upload conversion response is null,url={},body={},response={},eventLogId={}",
                        mediaInfo.getConversionUploadUrl(), JsonUtil.objectToJson(request.getConversionTypes()), response, zlEvent.getLogId());
            } else if (conversionResponse.getHeader().getStatus() != 0) {
                // The event log id is logged in each branch so a failed upload can be matched to
                // its source event.
                log.error("[uploadPcConversion] upload conversion failed,code={},msg={},errors={},url={},body={},eventLogId={}",
                        conversionResponse.getHeader().getStatus(), conversionResponse.getHeader().getDesc(), conversionResponse.getHeader().getErrors(), mediaInfo.getConversionUploadUrl(), JsonUtil.objectToJson(request.getConversionTypes()), zlEvent.getLogId());
            } else {
                log.info("[uploadPcConversion] upload conversion success,projectId={},deviceId={},eventName={},eventLogId={},payAmount={}",
                        projectId, zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
            }
        } catch (Exception e) {
            log.error("[uploadPcConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    /**
     * Returns 0 for every os value.
     */
    @Override
    public int platformNum(String os) {
        return 0;
    }

    @Data
    @AllArgsConstructor
    private static class MediaInfo {
        private String name;
        private String conversionUploadUrl;
        private String conversionUploadToken;
    }
}
