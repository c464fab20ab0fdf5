/*
 * Tracks ads for one media channel per project: it records app click events and uploads in-app
 * conversions back to the channel. init(projectId, ele) reads each project's XML settings into the
 * shared mediaInfos map, keyed by project id. Both upload paths read that map, so init must run
 * for a project before its conversions can be sent. processClick sets the platform from the os
 * value, picks up caid values, writes the click to the BI log and sends a click entity to the
 * project's Kafka producer. uploadConversion chooses between a callback upload and a
 * user-action-set upload, and each one posts a single UserAction as JSON and checks the response
 * code.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.TencentConversionUploadType;
import com.fennolor.keel.bi.advtracking.constant.enumeration.TencentHuxuanVideoConversion;
import com.fennolor.keel.bi.advtracking.db.accessor.MediaAuthorizedAccountAccessor;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.TencentHuxuanVideoClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.TencentHuxuanVideoConversionResponse;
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
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import okhttp3.Headers;

import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring service under the bean name shown, so callers can look up this processor
 * by that name.
 */
@Service("tencent_huxuan_video")
public class TencentHuxuanVideo implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(TencentHuxuanVideo.class);

    @Autowired
    MediaAuthorizedAccountAccessor mediaAuthorizedAccountAccessor;
    @Autowired
    AttributionManager attributionManager;
    @Autowired
    KafkaManager kafkaManager;
    @Autowired
    BiLogManager biLogManager;

    /**
     * projectId -----MediaInfo
     */
    final Map<String, MediaInfo> mediaInfos = new HashMap<>();

    /**
     * Does nothing; only the project-scoped overload below stores settings, so a media set up
     * through this overload has no MediaInfo and its uploads return early.
     */
    @Override
    public void init(Element ele) {
    }

    /**
     * Each call replaces any earlier entry for the same projectId. Integer.valueOf throws
     * NumberFormatException when caid_version, data_nexus_account_id or user_action_set_id is
     * missing or not numeric, and the exception reaches the caller because nothing here catches
     * it.
     */
    @Override
    public void init(String projectId, Element ele) {
        String mediaName = ele.attributeValue("name");
        String conversionUploadUrl = ele.attributeValue("conversion_upload_url");
        String authorizedAccountId = ele.attributeValue("authorized_account_id");
        Integer caidVersion= Integer.valueOf(ele.attributeValue("caid_version"));
        Map<String,ConversionInfo> conversionInfoMap=new HashMap<>();
        List<Node> conversionNodes = ele.selectNodes("./conversion");
        for (Node node : conversionNodes) {
            Element conversionElement= (Element) node;
            String uploadType = conversionElement.attributeValue("upload_type");
            String platform = conversionElement.attributeValue("platform");
            Integer dataNexusAccountId = Integer.valueOf(conversionElement.attributeValue("data_nexus_account_id"));
            Integer userActionSetId = Integer.valueOf(conversionElement.attributeValue("user_action_set_id"));
            ConversionInfo conversionInfo = new ConversionInfo(uploadType, platform, dataNexusAccountId, userActionSetId);
            // Entries are keyed by the platform attribute, so a second conversion node for the
            // same platform replaces the first. The attribute must match the text that
            // zlEvent.getPlatform() returns, which wrapUserIdInfo compares against the numeric
            // PlatformEnum code.
            conversionInfoMap.put(platform,conversionInfo);
        }

        MediaInfo mediaInfo = new MediaInfo(mediaName, conversionUploadUrl, authorizedAccountId, caidVersion, conversionInfoMap);
        mediaInfos.put(projectId, mediaInfo);
    }

    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {
        //不处理
    }

    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {

        try {
            clickImpressionDTO.setTs(clickImpressionDTO.getTs());
            // The server's current time in seconds is used instead of any client time; the same
            // value later feeds the entity's ts and tsDate, so the log line and the stored click
            // agree.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());
            // Built from the raw ip and ua before any field is changed, then stored on the entity.
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            //根据os设置platform
            if ("android".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                // Android clicks drop idfa_md5 so that only Android identifiers reach the log and
                // the entity; the iOS branch clears imei in the same way.
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
                clickImpressionDTO.setIdfa_md5(null);
            } else if ("ios".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
                clickImpressionDTO.setImei(null);
                //处理caid，按版本号倒序取前两个
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    // The caid parameter arrives URL-encoded JSON. Example: versions 1, 3 and 2
                    // sort to 3, 2, 1, so caid1 takes the caid_md5 of version 3 and caid2 takes
                    // that of version 2.
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {
                    });
                    // When the JSON fails to give a list, or the list is empty, caid1 and caid2
                    // stay unset. A single entry sets only caid1.
                    if (caidList != null && !caidList.isEmpty()) {
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid_md5());
                        if (caidList.size() > 1)
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid_md5());
                    }
                }

            } else if ("harmony".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.HARMONY.getCode());
                clickImpressionDTO.setIdfa_md5(null);
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            //解析点击组件参数
            clickImpressionDTO = Util.tencentClickComponentParser(clickImpressionDTO);

            // 点击信息写到bi_log中
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            // Written after the component parser has run, so the BI log holds the parsed fields
            // and is written even for platforms that are never sent to Kafka.
            biLogManager.writeClickBiLog(content);

            // Stays null for an unknown platform, and in that case the click is not sent to Kafka.
            MongoTableEnum mongoTable = null;

            TencentHuxuanVideoClickEntity entity = new TencentHuxuanVideoClickEntity();
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            // Replaces whatever ts the bean copy set with the server time taken above.
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);

            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())){
                    entity.setCaid1(clickImpressionDTO.getCaid1());
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(clickImpressionDTO.getCaid2());
                }
                //过滤默认值9f89c84a559f573636a47ff8daed0d33
                if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5()) && !"9f89c84a559f573636a47ff8daed0d33".equals(clickImpressionDTO.getIdfa_md5())){
                    // For iOS the entity's idfa holds the received idfa_md5 value as it is, not
                    // hashed again.
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
                // getBooking picks the booking or the normal click table for each platform; the
                // same choice repeats in the Android and Harmony branches.
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                //过滤默认值9f89c84a559f573636a47ff8daed0d33
                if (StringUtils.hasText(clickImpressionDTO.getOaid_md5()) && !"9f89c84a559f573636a47ff8daed0d33".equalsIgnoreCase(clickImpressionDTO.getOaid_md5())) {
                    // The stored oaid is Util.md5 of the received oaid_md5 value, so anything
                    // matched against it must apply the same hash. This comparison ignores case,
                    // while the iOS one does not.
                    entity.setOaid(Util.md5(clickImpressionDTO.getOaid_md5()));
                }

                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK;
            } else if (PlatformEnum.HARMONY.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getOaid_md5()) && !"9f89c84a559f573636a47ff8daed0d33".equalsIgnoreCase(clickImpressionDTO.getOaid_md5())) {
                    entity.setOaid(Util.md5(clickImpressionDTO.getOaid_md5()));
                }

                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.HARMONY_BOOKING_CLICK : MongoTableEnum.HARMONY_CLICK;
            }

            if (mongoTable != null) {
                // Producers are looked up per project id; a missing one only logs, so the click is
                // kept in the BI log but not sent to Kafka.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The message key is the table name, a dash and the log id, so a table named T
                    // and log id 42 give the key "T-42".
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
                }
            }
        } catch (Exception e) {
            // Every failure, including a bad caid JSON or decoding error, is logged together with
            // the DTO and the click is dropped.
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }
    }

    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {
        // not support
    }

    /**
     *
     * @param uploadInfo    上报信息
     * @param zlEvent       zlevent
     */
    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        String projectId = zlEvent.getProjectId();
        // A project that init never set up has no entry; the event is logged with all known
        // project ids and is not uploaded.
        MediaInfo mediaInfo = mediaInfos.get(projectId);
        if (mediaInfo == null) {
            log.error("[uploadConversion] project media info not exist,projectId={},mediaProjectIds={},zlEvent={}", projectId, mediaInfos.keySet(), zlEvent);
            return;
        }
        // A platform with no configured conversion falls back to the callback upload, which needs
        // only the settings shared by the whole project.
        ConversionInfo conversionInfo = mediaInfo.getConversionMap().get(zlEvent.getPlatform());
        if (conversionInfo==null){
            uploadConversionByCallback(uploadInfo,zlEvent,mediaInfo);
            return;
        }
        //USER_ACTION_SET走user_action_set上报,否则走callback上报
        if (TencentConversionUploadType.USER_ACTION_SET.getValue().equals(conversionInfo.getUploadType())){
            uploadConversionByUserActionSet(uploadInfo,zlEvent,mediaInfo,conversionInfo);
        }else {
            uploadConversionByCallback(uploadInfo,zlEvent,mediaInfo);
        }
    }

    /**
     * callback上报
     * @param uploadInfo
     * @param zlEvent
     * @param mediaInfo
     */
    public void uploadConversionByCallback(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent,MediaInfo mediaInfo) {
        // Events whose name has no mapped conversion type end here quietly, with no log.
        TencentHuxuanVideoConversion conversion = TencentHuxuanVideoConversion.fromValue(zlEvent.getEventName());
        if (conversion == null) {
            //转化类型没映射到，不上传
            return;
        }

        try {
            String projectId = zlEvent.getProjectId();
            // The callback path posts to the callback URL stored with the click's upload info, not
            // to the configured conversion_upload_url.
            String url = uploadInfo.getCallback();
            //组装request
            UserIdInfo userIdInfo = new UserIdInfo();
            userIdInfo.wrapUserIdInfo(zlEvent,mediaInfo.getCaidVersion());

            Trace trace = new Trace();
            trace.setClickId(uploadInfo.getClickId());

            UserAction userAction = new UserAction();
            // receiveTime must be a whole number of seconds as text; anything else throws
            // NumberFormatException, which the catch below logs.
            userAction.setActionTime(Integer.valueOf(zlEvent.getReceiveTime()));
            userAction.setUserId(userIdInfo);
            userAction.setActionType(conversion.getCode());
            userAction.setTrace(trace);

            // Used only in the success log; it stays empty unless a pay amount was sent.
            String uploadAmount = "";

            //充值类事件，需要上报充值金额
            if (TencentHuxuanVideoConversion.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                ActionParam actionParam = new ActionParam();
                //金额向下取整后上报
                actionParam.setValue(DecimalUtil.getDecimalRoundDown(zlEvent.getCurrencyAmount(), -2));
                uploadAmount = actionParam.getValue().toString();
                userAction.setActionParam(actionParam);
            }

            Map<String, Object> requestParams = new HashMap<>();
            // Each request carries exactly one action, in a list of one.
            requestParams.put("actions", Collections.singletonList(userAction));

            //请求头带上授权账号的access-token
            Headers requestHeader = new Headers.Builder()
                    .add("access-token", mediaAuthorizedAccountAccessor.getAccessTokenByAuthorizedAccountId(MediaEnum.TENCENT.getCode(), mediaInfo.getAuthorizedAccountId()))
                    .add("timestamp", String.valueOf(DateUtil.getCurrentSecondsTime()))
                    .add("nonce", String.valueOf(biLogManager.getLogId()))
                    .build();

            String response = HttpUtil.postJson(url, JsonUtil.objectToJson(requestParams), requestHeader);
            // A body that cannot be parsed gives null, which is logged with the raw response.
            TencentHuxuanVideoConversionResponse conversionResponse = JsonUtil.jsonToObject(response, TencentHuxuanVideoConversionResponse.class);
            if (null == conversionResponse) {
                log.error("[uploadConversionByCallback] upload conversion response is null,url={},params={},response={},eventLogId={}", url, requestParams, response, zlEvent.getLogId());
                return;
            }
            // Any code other than 0 counts as a rejection and is logged with the request
            // parameters.
            if (conversionResponse.getCode() != 0) {
                log.error("[uploadConversionByCallback] upload conversion failed,code={},msg={},url={},params={},eventLogId={}", conversionResponse.getCode(), conversionResponse.getMessage(), url, requestParams, zlEvent.getLogId());
                return;
            }
            log.info("[uploadConversionByCallback] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={},uploadAmount={}", projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount(), uploadAmount);
        } catch (Exception e) {
            log.error("[uploadConversionByCallback] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    /**
     * user_action_set上报
     * @param uploadInfo
     * @param zlEvent
     * @param mediaInfo
     * @param conversionInfo
     */
    public void uploadConversionByUserActionSet(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent,MediaInfo mediaInfo,ConversionInfo conversionInfo) {
        // The event-name mapping and the action body below follow the same steps as the callback
        // upload, so a change to one path usually has to be made in the other as well.
        TencentHuxuanVideoConversion conversion = TencentHuxuanVideoConversion.fromValue(zlEvent.getEventName());
        if (conversion == null) {
            //转化类型没映射到，不上传
            return;
        }

        try {
            String projectId = zlEvent.getProjectId();
            //组装request
            UserIdInfo userIdInfo = new UserIdInfo();
            userIdInfo.wrapUserIdInfo(zlEvent,mediaInfo.getCaidVersion());

            Trace trace = new Trace();
            trace.setClickId(uploadInfo.getClickId());

            UserAction userAction = new UserAction();
            userAction.setActionTime(Integer.valueOf(zlEvent.getReceiveTime()));
            userAction.setUserId(userIdInfo);
            userAction.setActionType(conversion.getCode());
            userAction.setTrace(trace);

            String uploadAmount = "";

            //充值类事件，需要上报充值金额
            if (TencentHuxuanVideoConversion.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                ActionParam actionParam = new ActionParam();
                //金额向下取整后上报
                actionParam.setValue(DecimalUtil.getDecimalRoundDown(zlEvent.getCurrencyAmount(), -2));
                uploadAmount = actionParam.getValue().toString();
                userAction.setActionParam(actionParam);
            }

            Map<String, Object> requestParams = new HashMap<>();
            // account_id and user_action_set_id come from the platform's conversion node, so each
            // platform can report into its own action set.
            requestParams.put("account_id", conversionInfo.getDataNexusAccountId());
            requestParams.put("user_action_set_id",conversionInfo.getUserActionSetId());
            requestParams.put("actions", Collections.singletonList(userAction));
            //组装URL参数
            Map<String,Object> urlParams=new HashMap<>();
            //授权码
            urlParams.put("access_token",mediaAuthorizedAccountAccessor.getAccessTokenByAdvertiserId(MediaEnum.TENCENT.getCode(),conversionInfo.getDataNexusAccountId().toString()));
            // On this path timestamp and nonce go in the URL query with the token, not in headers.
            urlParams.put("timestamp", DateUtil.getCurrentSecondsTime());
            urlParams.put("nonce",biLogManager.getLogId());

            // The target is the configured conversion_upload_url, and no extra headers are passed.
            String response=HttpUtil.postUrlParamAndJson(mediaInfo.getConversionUploadUrl(),urlParams,
                    JsonUtil.objectToJson(requestParams),null);

            TencentHuxuanVideoConversionResponse conversionResponse = JsonUtil.jsonToObject(response, TencentHuxuanVideoConversionResponse.class);
            if (null == conversionResponse) {
                log.error("[uploadConversionByUserActionSet] upload conversion response is null,url={},params={},response={},eventLogId={}", mediaInfo.getConversionUploadUrl(), requestParams, response, zlEvent.getLogId());
                return;
            }
            if (conversionResponse.getCode() != 0) {
                // This path also logs the response traceId when the upload is rejected.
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

    @Override
    public int platformNum(String os) {
        // Uses the same os mapping as processClick; a null or unrecognised os gives UNKNOWN
        // because equalsIgnoreCase returns false.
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
     * Settings for one project, built once in init and then only read by the upload paths.
     */
    @Data
    @ToString
    @AllArgsConstructor
    private class MediaInfo {
        /**
         * Taken from the name attribute; nothing shown here reads it.
         */
        private String name;
        /**
         * Used only by the user-action-set upload; the callback path uses the URL carried with the
         * upload info.
         */
        private String conversionUploadUrl;
        /**
         * Used to look up the access-token header for callback uploads.
         */
        private String authorizedAccountId;
        /**
         * Sent with caid in every iOS upload, whatever the caid's own version was.
         */
        private Integer caidVersion;
        /**
         * Keyed by platform text; a missing key sends uploads to the callback path.
         */
        private Map<String,ConversionInfo> conversionMap;
    }

    /**
     * One conversion node from the XML, kept per platform for the user-action-set upload.
     */
    @Data
    @ToString
    @AllArgsConstructor
    private class ConversionInfo {
        /**
         * 上报方式
         */
        private String uploadType;
        /**
         * Also used as the key in MediaInfo's conversion map.
         */
        private String platform;
        /**
         * Sent as account_id and also used as the advertiser id when looking up the access token.
         */
        private Integer dataNexusAccountId;
        /**
         * Sent as user_action_set_id in the request body.
         */
        private Integer userActionSetId;
    }

    /**
     * 事件上报数据格式
     */
    @Data
    @ToString
    private class UserAction {
        /**
         * 字段含义：转化发生时间。
         * 数据类型：Integer
         * 填写限制：填写Unix时间戳，精确到秒
         */
        @JsonProperty("action_time")
        private Integer actionTime;

        /**
         * 字段含义：转化产生用户信息。
         * 数据类型：Object
         */
        @JsonProperty("user_id")
        private UserIdInfo userId;

        /**
         * 字段含义：具体说明参考“行为事件类型”。
         * 数据类型：String Enum
         */
        @JsonProperty("action_type")
        private String actionType;

        /**
         * 字段含义：行为事件携带的属性信息。
         * 数据类型：Object
         */
        @JsonProperty("action_param")
        private ActionParam actionParam;

        /**
         * 字段类型： object
         * 字段描述： 推广链信息，包含点击ID
         */
        private Trace trace;
    }

    /**
     * Holds only hashed device ids plus caid. Fields left null belong to other platforms or were
     * skipped as blank or all-zero.
     */
    @Data
    @ToString
    private class UserIdInfo {
        /**
         * 字段含义：Android设备的IMEI标识(MD5加密)。
         * 数据类型：String
         */
        @JsonProperty("hash_imei")
        private String hashImei;

        /**
         * 字段含义：Android设备的AndroidID标识(MD5加密)。
         * 数据类型：String
         */
        @JsonProperty("hash_android_id")
        private String hashAndroidId;

        /**
         * 字段含义：设备的OAID（MD5加密）
         * 数据类型：String
         */
        @JsonProperty("hash_oaid")
        private String hashOaid;

        /**
         * 字段含义：iOS设备的IDFA标识(MD5加密)。
         * 数据类型：String
         */
        @JsonProperty("hash_idfa")
        private String hashIdfa;

        /**
         *  字段描述    ios caid值
         */
        private String caid;

        /**
         * 字段描述    caid版本号
         */
        @JsonProperty("caid_version")
        private Integer caidVersion;

        /**
         * 根据平台组装用户标识，跳过空值及全0默认值
         */
        public UserIdInfo wrapUserIdInfo(ZlinappeventDTO zlEvent,Integer caidVersion){
            // zlEvent platform is compared as the text of the numeric PlatformEnum code; any other
            // platform leaves every field null.
            if (PlatformEnum.IOS.getCode().toString().equals(zlEvent.getPlatform())){
                if (StringUtils.hasText(zlEvent.getIdfa())&&!"00000000-0000-0000-0000-000000000000".equals(zlEvent.getIdfa())){
                    // The IDFA is upper-cased before hashing, so the same IDFA in lower or upper
                    // case gives the same hash.
                    this.setHashIdfa(Util.md5(zlEvent.getIdfa().toUpperCase()));
                }
                if (StringUtils.hasText(zlEvent.getCaid1())){
                    //上报caid及项目配置的caid版本号
                    this.setCaid(zlEvent.getCaid1());
                    this.setCaidVersion(caidVersion);
                }
            }else if (PlatformEnum.ANDROID.getCode().toString().equals(zlEvent.getPlatform())){
               if(StringUtils.hasText(zlEvent.getImei())){
                   // IMEI is lower-cased before hashing, the opposite of IDFA; OAID and Android ID
                   // are hashed as received.
                   this.setHashImei(Util.md5(zlEvent.getImei().toLowerCase()));
               }
               if(StringUtils.hasText(zlEvent.getOaid())&&!"00000000-0000-0000-0000-000000000000".equals(zlEvent.getOaid())){
                   this.setHashOaid(Util.md5(zlEvent.getOaid()));
               }
               // The Android ID check uses a sixteen-character zero value instead of the
               // UUID-shaped one.
               if (StringUtils.hasText(zlEvent.getAndroidId())&&!"0000000000000000".equals(zlEvent.getAndroidId())){
                   this.setHashAndroidId(Util.md5(zlEvent.getAndroidId()));
               }
            }else if(PlatformEnum.HARMONY.getCode().toString().equals(zlEvent.getPlatform())){
                if(StringUtils.hasText(zlEvent.getOaid())&&!"00000000-0000-0000-0000-000000000000".equals(zlEvent.getOaid())){
                    this.setHashOaid(Util.md5(zlEvent.getOaid()));
                }
            }
            // Returns itself for chaining; both upload paths ignore the return value and use the
            // instance they created.
            return this;
        }

    }

    /**
     * Present only on PAY uploads that carry a non-blank amount; the value is the output of
     * DecimalUtil's round-down.
     */
    @NoArgsConstructor
    @Data
    @ToString
    private class ActionParam{
        /**
         * 字段含义：行为事件充值事件属性-充值价值
         * 数据类型：Integer
         * 填写限制：充值事件（purchase/pay_order）必传；以分为单位，不得小于0
         */
        private Integer value;
    }

    /**
     * Carries the click id from the upload info, which ties the conversion to the channel's click.
     */
    @NoArgsConstructor
    @Data
    @ToString
    private class Trace{
        /**
         * 字段类型： string
         *  字段描述： 点击ID
         */
        @JsonProperty("click_id")
        private String clickId;
    }

}
