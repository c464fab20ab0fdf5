/*
 * Ingests click events for this ad media and reports in-app conversions back to it. init reads one
 * XML media element per project into mediaInfos, keyed by project id, and each entry holds
 * per-platform ConversionInfo settings; init must have run for a project before uploadConversion
 * can report for it. processClick stamps a click with server time, normalizes its platform and
 * device identifiers, writes it to the BI log and sends an entity to a per-project Kafka producer.
 * uploadConversion picks, per event platform, either a callback post or a user action set post,
 * and both build the same UserAction payload from the nested classes.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.TencentConversionUploadType;
import com.fennolor.keel.bi.advtracking.constant.enumeration.TencentHuxuanPromotionConversion;
import com.fennolor.keel.bi.advtracking.db.accessor.MediaAuthorizedAccountAccessor;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.TencentHuxuanPromotionEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.TencentHuxuanPromotionConversionResponse;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Headers;

import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 腾讯虎玄推广素材投放
 */
@Slf4j
@Service("tencent_huxuan_promotion")
public class TencentHuxuanPromotion implements AdvTrackingProcess {

    /**
     * Resolves access tokens for the upload requests: by authorized account id for callbacks and
     * by advertiser id for user action sets.
     */
    @Autowired
    MediaAuthorizedAccountAccessor mediaAuthorizedAccountAccessor;
    @Autowired
    AttributionManager attributionManager;
    /**
     * Supplies the per-project click producer used at the end of processClick.
     */
    @Autowired
    KafkaManager kafkaManager;
    /**
     * Provides log ids, used as the click log id, the Kafka key suffix and the request nonce, and
     * writes the click BI log line.
     */
    @Autowired
    BiLogManager biLogManager;

    /**
     * 媒体配置参数，projectId=》MediaInfo
     */
    final Map<String, MediaInfo> mediaInfos = new HashMap<>();

    @Override
    public void init(Element ele) {
    }

    /**
     * Builds one MediaInfo per project and stores it in mediaInfos, replacing any earlier entry
     * for the same project id. caid_version and each conversion's two numeric ids go through
     * Integer.valueOf, so a missing or non-numeric attribute throws NumberFormatException before
     * the put and nothing is stored for that project.
     */
    @Override
    public void init(String projectId, Element ele) {
        // The name attribute is kept in MediaInfo but is not read by any of the upload or click
        // paths.
        String mediaName = ele.attributeValue("name");
        String conversionUploadUrl = ele.attributeValue("conversion_upload_url");
        String authorizedAccountId = ele.attributeValue("authorized_account_id");
        Integer caidVersion = Integer.valueOf(ele.attributeValue("caid_version"));
        Map<String, ConversionInfo> conversionInfoMap = new HashMap<>();
        // Only direct conversion children are read; with none, conversionMap stays empty and every
        // upload for the project falls back to the callback path.
        Iterator<Node> it = ele.selectNodes("./conversion").iterator();
        while (it.hasNext()) {
            Element conversionElement = (Element) it.next();
            String uploadType = conversionElement.attributeValue("upload_type");
            String platform = conversionElement.attributeValue("platform");
            Integer dataNexusAccountId = Integer.valueOf(conversionElement.attributeValue("data_nexus_account_id"));
            Integer userActionSetId = Integer.valueOf(conversionElement.attributeValue("user_action_set_id"));
            ConversionInfo conversionInfo = new ConversionInfo(uploadType, platform, dataNexusAccountId, userActionSetId);
            // Entries are keyed by the platform attribute, so two conversion elements with the
            // same platform leave only the later one. The key must equal the string
            // ZlinappeventDTO.getPlatform returns, because uploadConversion looks it up with that
            // value.
            conversionInfoMap.put(platform, conversionInfo);
        }

        MediaInfo mediaInfo = new MediaInfo(mediaName, conversionUploadUrl, authorizedAccountId, caidVersion, conversionInfoMap);
        // mediaInfos is written only here and read in uploadConversion, so the init order decides
        // which configuration a project uses.
        mediaInfos.put(projectId, mediaInfo);
    }

    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {

    }

    /**
     * Any exception inside is caught and logged with the DTO, so a malformed click is dropped
     * instead of propagating to the caller.
     */
    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        // 点击入库kafka
        try {
            // 点击时间统一使用服务器时间处理
            clickImpressionDTO.setTs(clickImpressionDTO.getTs());
            // The server clock in epoch seconds becomes the click's event time, its formatted log
            // time in the default timezone, and later the entity's ts and tsDate, whatever client
            // time the DTO carried.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE.intValue(), DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());
            // 生成ipua
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());
            // Platform is chosen from the os string case-insensitively, so "iOS" maps to IOS.
            // Identifiers that belong to other platforms are nulled so they are empty when the
            // properties are copied to the entity.
            if ("android".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
                // 安卓平台清空idfa
                clickImpressionDTO.setIdfa_md5(null);
            } else if ("ios".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
                // iOS平台清空imei
                clickImpressionDTO.setImei(null);
                // 处理caid orderBy version desc
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    // The caid parameter arrives as URL-encoded JSON and must be decoded with
                    // UTF-8 before it can be parsed as a list of IOSCaid.
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {
                    });
                    if (caidList != null && !caidList.isEmpty()) {
                        // Sorting by version descending puts the newest caid first: with versions
                        // 1 and 2, caid1 takes the md5 of version 2 and caid2 that of version 1,
                        // while a single-element list sets only caid1.
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid_md5());
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid_md5());
                        }
                    }
                }
            } else if ("harmony".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                // 鸿蒙
                clickImpressionDTO.setPlatform(PlatformEnum.HARMONY.getCode());
                // 鸿蒙平台清空idfa
                clickImpressionDTO.setIdfa_md5(null);
            } else {
                // An unrecognized or null os lands here. Such clicks are still written to the BI
                // log below, but they leave mongoTable null, so nothing is sent to Kafka.
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }
            // 解析查询广告
            clickImpressionDTO = Util.tencentClickComponentParser(clickImpressionDTO);
            // 写入 bi-log
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO,ClickImpressionDTO.class);
            // The BI log line is written from the parsed DTO before the entity is built, so it is
            // emitted even when the Kafka send below is skipped.
            biLogManager.writeClickBiLog(content);
            // 定义Mongo表
            MongoTableEnum mongoTable = null;
            TencentHuxuanPromotionEntity entity = new TencentHuxuanPromotionEntity();
            // Copies matching properties into the entity. ts is then overwritten with the integer
            // server time, tsDate is set from it converted to milliseconds, and ipua comes from
            // the IP and user agent captured before parsing.
            BeanCopierUtil.copyProperties(clickImpressionDTO,entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            // 点击数据入库kafka
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    entity.setCaid1(clickImpressionDTO.getCaid1());
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(clickImpressionDTO.getCaid2());
                }
                // A fixed hash value is excluded, so the entity's idfa stays unset when the click
                // carries it; otherwise the idfa is stored as received, without rehashing.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5()) && !"9f89c84a559f573636a47ff8daed0d33".equals(clickImpressionDTO.getIdfa_md5())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
                // The booking flag selects the booking click table instead of the plain one for
                // this platform; the same choice repeats for Android and HarmonyOS.
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                // The same fixed hash is excluded, compared case-insensitively here. The value
                // from oaid_md5 is passed through Util.md5 before storage.
                if (StringUtils.hasText(clickImpressionDTO.getOaid_md5()) && !"9f89c84a559f573636a47ff8daed0d33".equalsIgnoreCase(clickImpressionDTO.getOaid_md5())) {
                    // 安卓数据需要oaid转换hash存储
                    entity.setOaid(Util.md5(clickImpressionDTO.getOaid_md5()));
                }
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK;
            } else if (PlatformEnum.HARMONY.getCode().equals(clickImpressionDTO.getPlatform())) {
                // 鸿蒙数据需要oaid转换hash存储
                if (StringUtils.hasText(clickImpressionDTO.getOaid_md5()) && !"9f89c84a559f573636a47ff8daed0d33".equalsIgnoreCase(clickImpressionDTO.getOaid_md5())) {
                    entity.setOaid(Util.md5(clickImpressionDTO.getOaid_md5()));
                }
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.HARMONY_BOOKING_CLICK : MongoTableEnum.HARMONY_CLICK;
            }
            if (mongoTable != null) {
                // The producer is looked up by the project id as a string; a project without a
                // configured producer only logs an error and the click goes no further.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The message key joins the Mongo table's name, a hyphen and the click log id;
                    // the value is the entity serialized to JSON.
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

    /**
     * Routes one in-app event. A project with no MediaInfo aborts with an error log. A platform
     * with no ConversionInfo, or an upload type other than USER_ACTION_SET, goes to the callback
     * path.
     */
    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        String projectId = zlEvent.getProjectId();
        MediaInfo mediaInfo = mediaInfos.get(projectId);
        if (mediaInfo == null) {
            log.error("[uploadConversion] project media info not exist,projectId={},mediaProjectIds={},zlEvent={}", projectId, mediaInfos.keySet(), zlEvent);
            return;
        }
        ConversionInfo conversionInfo = mediaInfo.getConversionMap().get(zlEvent.getPlatform());
        if (conversionInfo == null) {
            // 配置为空使用客户给的callback上报转化
            uploadConversionByCallback(uploadInfo, zlEvent, mediaInfo);
            return;
        }
        if (TencentConversionUploadType.USER_ACTION_SET.getValue().equals(conversionInfo.getUploadType())) {
            // 使用users action set上报转化
            uploadConversionByUserActionSet(uploadInfo, zlEvent, mediaInfo, conversionInfo);
        } else {
            // 使用客户给的callback上报转化
            uploadConversionByCallback(uploadInfo, zlEvent, mediaInfo);
        }
    }

    /**
     * 使用客户给的callback上报
     */
    public void uploadConversionByCallback(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent, MediaInfo mediaInfo) {
        // Only event names that fromValue maps to a conversion are reported; any other event
        // returns silently without a request.
        TencentHuxuanPromotionConversion conversion = TencentHuxuanPromotionConversion.fromValue(zlEvent.getEventName());
        if (conversion == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            // The target URL is the callback stored with the attributed click, not the configured
            // conversion_upload_url.
            String url = uploadInfo.getCallback();
            // Device identifiers are hashed per platform by wrapUserIdInfo, and the caid version
            // comes from the project's caid_version setting.
            UserIdInfo userIdInfo = new UserIdInfo().wrapUserIdInfo(zlEvent, mediaInfo.getCaidVersion());
            Trace trace = new Trace();
            trace.setClickId(uploadInfo.getClickId());
            UserAction userAction = new UserAction();
            // receiveTime must be a decimal integer string; otherwise Integer.valueOf throws and
            // the catch below logs the event without uploading.
            userAction.setActionTime(Integer.valueOf(zlEvent.getReceiveTime()));
            userAction.setUserId(userIdInfo);
            userAction.setActionType(conversion.getCode());
            userAction.setTrace(trace);
            String uploadAmount = "";
            // An amount is attached only to the PAY event with a non-blank currency amount. Other
            // events leave actionParam null and log an empty uploadAmount on success.
            if (TencentHuxuanPromotionConversion.PAY.getEvent().equals(zlEvent.getEventName()) &&
                    StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                ActionParam actionParam = new ActionParam();
                // 转化金额向下取整
                actionParam.setValue(DecimalUtil.getDecimalRoundDown(zlEvent.getCurrencyAmount(), -2));
                uploadAmount = actionParam.getValue().toString();
                userAction.setActionParam(actionParam);
            }
            Map<String, Object> requestParams = new HashMap<>();
            requestParams.put("actions", Collections.singletonList(userAction));
            // Credentials travel as headers here. The token is resolved by the project's
            // authorized account id, timestamp is the current epoch seconds, and nonce is a
            // freshly drawn log id.
            Headers requestHeader = new Headers.Builder()
                    .add("access-token", mediaAuthorizedAccountAccessor.getAccessTokenByAuthorizedAccountId(MediaEnum.TENCENT.getCode(), mediaInfo.getAuthorizedAccountId()))
                    .add("timestamp", String.valueOf(DateUtil.getCurrentSecondsTime()))
                    .add("nonce", String.valueOf(biLogManager.getLogId()))
                    .build();
            // A null parsed response and a non-zero code are both logged as failures and end the
            // call; no retry is attempted.
            String response = HttpUtil.postJson(url, JsonUtil.objectToJson(requestParams), requestHeader);
            TencentHuxuanPromotionConversionResponse conversionResponse = JsonUtil.jsonToObject(response, TencentHuxuanPromotionConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadConversionByCallback] upload conversion response is null,url={},params={},response={},eventLogId={}", url, requestParams, response, zlEvent.getLogId());
                return;
            }
            if (conversionResponse.getCode() != 0) {
                log.error("[uploadConversionByCallback] upload conversion failed,code={},msg={},url={},params={},eventLogId={}",
                        conversionResponse.getCode(), conversionResponse.getMessage(), url, requestParams, zlEvent.getLogId());
                return;
            }
            log.info("[uploadConversionByCallback] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={},uploadAmount={}",
                    projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount(), uploadAmount);
        } catch (Exception e) {
            log.error("[uploadConversionByCallback] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    /**
     * 使用users action set上报
     */
    public void uploadConversionByUserActionSet(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent,
                                                MediaInfo mediaInfo, ConversionInfo conversionInfo) {
        // Same event filter and UserAction construction as the callback path; only the request
        // target, body fields and credentials differ.
        TencentHuxuanPromotionConversion conversion = TencentHuxuanPromotionConversion.fromValue(zlEvent.getEventName());
        if (conversion == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            UserIdInfo userIdInfo = new UserIdInfo().wrapUserIdInfo(zlEvent, mediaInfo.getCaidVersion());
            Trace trace = new Trace();
            trace.setClickId(uploadInfo.getClickId());
            UserAction userAction = new UserAction();
            userAction.setActionTime(Integer.valueOf(zlEvent.getReceiveTime()));
            userAction.setUserId(userIdInfo);
            userAction.setActionType(conversion.getCode());
            userAction.setTrace(trace);
            String uploadAmount = "";
            if (TencentHuxuanPromotionConversion.PAY.getEvent().equals(zlEvent.getEventName()) &&
                    StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                ActionParam actionParam = new ActionParam();
                // 转化金额向下取整
                actionParam.setValue(DecimalUtil.getDecimalRoundDown(zlEvent.getCurrencyAmount(), -2));
                uploadAmount = actionParam.getValue().toString();
                userAction.setActionParam(actionParam);
            }
            Map<String, Object> requestParams = new HashMap<>();
            // The body also names the data account and user action set taken from the platform's
            // ConversionInfo.
            requestParams.put("account_id", conversionInfo.getDataNexusAccountId());
            requestParams.put("user_action_set_id", conversionInfo.getUserActionSetId());
            requestParams.put("actions", Collections.singletonList(userAction));
            Map<String, Object> urlParams = new HashMap<>();
            // Here credentials go into URL query parameters. The token is looked up by treating
            // the data account id as the advertiser id, not by the authorized account used for
            // callbacks.
            urlParams.put("access_token", mediaAuthorizedAccountAccessor.getAccessTokenByAdvertiserId(MediaEnum.TENCENT.getCode(), conversionInfo.getDataNexusAccountId().toString()));
            urlParams.put("timestamp", DateUtil.getCurrentSecondsTime());
            urlParams.put("nonce", biLogManager.getLogId());
            // Posts to the configured conversion_upload_url with the query parameters and the JSON
            // body, passing no extra headers.
            String response = HttpUtil.postUrlParamAndJson(mediaInfo.getConversionUploadUrl(), urlParams, JsonUtil.objectToJson(requestParams), null);
            TencentHuxuanPromotionConversionResponse conversionResponse = JsonUtil.jsonToObject(response, TencentHuxuanPromotionConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadConversionByUserActionSet] upload conversion response is null,url={},params={},response={},eventLogId={}", mediaInfo.getConversionUploadUrl(), requestParams, response, zlEvent.getLogId());
                return;
            }
            // Failure logs here also carry the response's trace id.
            if (conversionResponse.getCode() != 0) {
                log.error("[uploadConversionByUserActionSet] upload conversion failed,code={},msg={},traceId={},url={},params={},eventLogId={}",
                        conversionResponse.getCode(), conversionResponse.getMessage(), conversionResponse.getTraceId(), mediaInfo.getConversionUploadUrl(), requestParams, zlEvent.getLogId());
                return;
            }
            log.info("[uploadConversionByUserActionSet] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={},uploadAmount={}",
                    projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount(), uploadAmount);
        } catch (Exception e) {
            log.error("[uploadConversionByUserActionSet] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    /**
     * Maps an os string to a platform code with the same case-insensitive rules processClick uses;
     * null or unrecognized values give UNKNOWN.
     */
    @Override
    public int platformNum(String os) {
        if ("android".equalsIgnoreCase(os)) {
            return PlatformEnum.ANDROID.getCode();
        } else if ("ios".equalsIgnoreCase(os)) {
            return PlatformEnum.IOS.getCode();
        } else if ("harmony".equalsIgnoreCase(os)) {
            return PlatformEnum.HARMONY.getCode();
        }
        return PlatformEnum.UNKNOWN.getCode();
    }

    /**
     * Per-project settings parsed from one media element by init; conversionMap may be empty when
     * the element has no conversion children.
     */
    @Data
    @AllArgsConstructor
    private class MediaInfo {

        /**
         * 媒体名称
         */
        private String name;
        /**
         * 转化上报地址
         */
        private String conversionUploadUrl;
        /**
         * 授权账户id
         */
        private String authorizedAccountId;
        /**
         * caid版本
         */
        private Integer caidVersion;
        /**
         * 配置的转化情况，平台=》ConversionInfo
         */
        private Map<String, ConversionInfo> conversionMap;
    }

    /**
     * One conversion child element. uploadType decides the path in uploadConversion, and the two
     * ids are used only by the user action set upload.
     */
    @Data
    @AllArgsConstructor
    private class ConversionInfo {

        /**
         * 转化上报模式
         */
        private String uploadType;
        /**
         * 平台
         */
        private String platform;
        /**
         * 数据面子账户ID
         */
        private Integer dataNexusAccountId;
        /**
         * 用户行为数据源ID
         */
        private Integer userActionSetId;
    }

    /**
     * One entry of the actions array sent by both upload paths. The JsonProperty names set the
     * wire field names, while trace is serialized under its own field name.
     */
    @Data
    private class UserAction {

        /**
         * 转化时间戳
         */
        @JsonProperty("action_time")
        private Integer actionTime;
        /**
         * 用户设备信息对象
         */
        @JsonProperty("user_id")
        private UserIdInfo userId;
        /**
         * 转化事件
         */
        @JsonProperty("action_type")
        private String actionType;
        /**
         * 付费金额
         */
        @JsonProperty("action_param")
        private ActionParam actionParam;
        /**
         * 追踪信息
         */
        private Trace trace;
    }

    /**
     * Holds the device identifiers for one action. Only the fields matching the event's platform
     * are filled; the rest stay null.
     */
    @Data
    private class UserIdInfo {

        /**
         * 此字段为md5摘要格式的imei
         */
        @JsonProperty("hash_imei")
        private String hashImei;
        /**
         * 此字段为md5摘要格式的android_id
         */
        @JsonProperty("hash_android_id")
        private String hashAndroidId;
        /**
         * 此字段为md5摘要格式的oaid
         */
        @JsonProperty("hash_oaid")
        private String hashOaid;
        /**
         * 此字段为md5摘要格式的idfa
         */
        @JsonProperty("hash_idfa")
        private String hashIdfa;

        /**
         * caid字段信息
         */
        private String caid;

        /**
         * caid版本号
         */
        @JsonProperty("caid_version")
        private Integer caidVersion;

        /**
         * Fills this instance from the event and returns it, so it can be created and filled in
         * one expression. The platform is compared with PlatformEnum codes as text, so an event
         * with any other platform yields an object whose fields are all null.
         */
        public UserIdInfo wrapUserIdInfo(ZlinappeventDTO zlEvent, Integer caidVersion) {
            if (PlatformEnum.IOS.getCode().toString().equals(zlEvent.getPlatform())) {
                // The idfa is uppercased before hashing, and a fixed sentinel string is skipped.
                // caid takes only caid1, and the configured caid version is sent only when a caid
                // is present.
                if (StringUtils.hasText(zlEvent.getIdfa()) && !"00000000-0000-0000-0000-000000000000".equals(zlEvent.getIdfa())) {
                    this.hashIdfa = Util.md5(zlEvent.getIdfa().toUpperCase());
                }
                if (StringUtils.hasText(zlEvent.getCaid1())) {
                    this.caid = zlEvent.getCaid1();
                    this.caidVersion = caidVersion;
                }

            } else if (PlatformEnum.ANDROID.getCode().toString().equals(zlEvent.getPlatform())) {
                // The imei is lowercased before hashing, while oaid and android id are hashed as
                // given; oaid and android id each skip their own fixed sentinel string.
                if (StringUtils.hasText(zlEvent.getImei())) {
                    this.hashImei = Util.md5(zlEvent.getImei().toLowerCase());
                }
                if (StringUtils.hasText(zlEvent.getOaid()) && !"00000000-0000-0000-0000-000000000000".equals(zlEvent.getOaid())) {
                    this.hashOaid = Util.md5(zlEvent.getOaid());
                }
                if (StringUtils.hasText(zlEvent.getAndroidId()) && !"0000000000000000".equals(zlEvent.getAndroidId())) {
                    this.hashAndroidId = Util.md5(zlEvent.getAndroidId());
                }
            } else if (PlatformEnum.HARMONY.getCode().toString().equals(zlEvent.getPlatform())) {
                // 鸿蒙使用OAID
                if (StringUtils.hasText(zlEvent.getOaid()) && !"00000000-0000-0000-0000-000000000000".equals(zlEvent.getOaid())) {
                    // HarmonyOS events contribute only the oaid, hashed as given.
                    this.hashOaid = Util.md5(zlEvent.getOaid());
                }
            }
            return this;
        }
    }

    /**
     * Carries the pay amount as an integer; it is set only for the PAY event.
     */
    @Data
    private class ActionParam {
        /**
         * 转化值
         */
        private Integer value;
    }

    /**
     * Links the action to the click through the click id taken from the attributed click's upload
     * info.
     */
    @Data
    private class Trace {

        /**
         * 转化回传点击id
         */
        @JsonProperty("click_id")
        private String clickId;
    }
}
