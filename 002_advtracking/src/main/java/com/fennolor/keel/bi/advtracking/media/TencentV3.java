/*
 * Normalizes Tencent ad clicks from mobile and PC, writes each to the BI click log and publishes a
 * click entity to a per-project Kafka producer, and uploads in-app and PC conversion events back
 * to Tencent over HTTP. The two init methods run first: one fills webConversionUrlParam and the
 * other fills the per-project mediaInfos map, and the upload methods read that shared state.
 * uploadConversion picks between posting to the click's callback URL and posting to a
 * user-action-set endpoint, based on the conversion entry configured for the event's platform.
 * Most failures inside the click and upload work are caught and logged rather than rethrown, and
 * none are retried.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.TencentConversionEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.TencentConversionUploadType;
import com.fennolor.keel.bi.advtracking.constant.enumeration.TencentPcConversion;
import com.fennolor.keel.bi.advtracking.constant.enumeration.TencentV3ComponentType;
import com.fennolor.keel.bi.advtracking.db.accessor.MediaAuthorizedAccountAccessor;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.TencentClickEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.TencentPcClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.TencentConversionResponse;
import com.fennolor.keel.bi.advtracking.model.TencentV3CreativeComponent;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import okhttp3.Headers;

import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring singleton, so a single instance holds the settings of all configured projects in
 * mediaInfos.
 */
@Service
public class TencentV3 implements AdvTrackingProcess {
    private static final Logger log = LoggerFactory.getLogger(TencentV3.class);

    /**
     * Per-project Tencent settings built by init(projectId, ele). conversionMap is keyed by the
     * platform attribute of each conversion element, and uploadConversion looks it up with the
     * event's platform string.
     */
    @Data
    @AllArgsConstructor
    private class MediaInfo{
        private String name;
        private String conversionUploadUrl;
        private String authorizedAccountId;
        /**
         * Sent as caid_version next to caid1 in user-action-set uploads; it comes from
         * configuration, never from the event.
         */
        private Integer caidVersion;
        private Map<String, ConversionInfo> conversionMap;
    }

    /**
     * One configured conversion element. uploadType decides the upload route. dataNexusAccountId
     * is both the account_id in the request body and the advertiser id used to fetch the access
     * token.
     */
    @Data
    @AllArgsConstructor
    private class ConversionInfo{
        private String uploadType;
        private String platform;
        private Integer dataNexusAccountId;
        private Integer userActionSetId;
    }

    /**
     * JSON body of one action in the user-action-set request. The JsonProperty names give the
     * snake_case keys, and trace serializes under its field name.
     */
    @Data
    private class UserAction{
        @JsonProperty("action_time")
        private Integer actionTime;
        @JsonProperty("user_id")
        private UserIdInfo userId;
        @JsonProperty("action_type")
        private String actionType;
        @JsonProperty("action_param")
        private ActionParam actionParam;
        private Trace trace;
    }

    /**
     * Device identifiers hashed with Util.md5, except caid, which is forwarded as the event's
     * caid1. Fields the upload does not set stay null.
     */
    @Data
    private class UserIdInfo{
        @JsonProperty("hash_imei")
        private String hashImei;
        @JsonProperty("hash_android_id")
        private String hashAndroidId;
        @JsonProperty("hash_oaid")
        private String hashOaid;
        @JsonProperty("hash_idfa")
        private String hashIdfa;
        private String caid;
        @JsonProperty("caid_version")
        private Integer caidVersion;
    }

    /**
     * Holds the payment amount, set only for PAY events that carry a currency amount.
     */
    @Data
    private class ActionParam{
        private Integer value;
    }

    /**
     * Ties the uploaded action to the attributed click through the click id from
     * MediaConversionUploadInfo.
     */
    @Data
    private class Trace{
        @JsonProperty("click_id")
        private String clickId;
    }

    @Autowired
    MediaAuthorizedAccountAccessor mediaAuthorizedAccountAccessor;
    @Autowired
    AttributionManager attributionManager;
    @Autowired
    KafkaManager kafkaManager;
    @Autowired
    BiLogManager biLogManager;
    /**
     * Maps project id to settings. init(projectId, ele) writes it; uploadConversion and
     * uploadPcConversion read it. A second init for the same project id replaces the earlier
     * entry.
     */
    final Map<String, MediaInfo> mediaInfos = new HashMap<>();
    /**
     * Set by init(Element) and sent as the url field of each PC conversion; it stays null if that
     * init never runs.
     */
    String webConversionUrlParam;

    /**
     * Global initializer; it reads only the web conversion url attribute.
     */
    @Override
    public void init(Element ele) {
        webConversionUrlParam = ele.attributeValue("web_conversion_url_param");
    }

    /**
     * Per-project initializer. Integer.valueOf throws NumberFormatException when caid_version,
     * data_nexus_account_id or user_action_set_id is missing or not numeric, and the project is
     * then never put into mediaInfos.
     */
    @Override
    public void init(String projectId, Element ele) {
        String mediaName = ele.attributeValue("name");
        String conversionUploadUrl = ele.attributeValue("conversion_upload_url");
        String authorizedAccountId = ele.attributeValue("authorized_account_id");
        Integer caidVersion = Integer.valueOf(ele.attributeValue("caid_version"));
        Map<String, ConversionInfo> conversionInfoMap = new HashMap<>();
        // Reads only direct conversion children of the media element; each becomes one
        // ConversionInfo.
        Iterator<Node> it = ele.selectNodes("./conversion").iterator();
        while (it.hasNext()) {
            Element conversionElement = (Element) it.next();
            String uploadType = conversionElement.attributeValue("upload_type");
            String platform = conversionElement.attributeValue("platform");
            Integer dataNexusAccountId = Integer.valueOf(conversionElement.attributeValue("data_nexus_account_id"));
            Integer userActionSetId = Integer.valueOf(conversionElement.attributeValue("user_action_set_id"));
            ConversionInfo conversionInfo = new ConversionInfo(uploadType, platform, dataNexusAccountId, userActionSetId);
            // Keyed by platform. With two conversion elements for the same platform, only the last
            // one is kept, and an element without a platform attribute goes under the null key.
            conversionInfoMap.put(platform, conversionInfo);
        }
        MediaInfo mediaInfo = new MediaInfo(mediaName, conversionUploadUrl, authorizedAccountId, caidVersion, conversionInfoMap);
        mediaInfos.put(projectId, mediaInfo );
    }

    /**
     * Turns a PC click into the common click DTO, logs it to BI and publishes a PC click entity.
     * Unlike processClick, the event time comes from the DTO's ts in seconds rather than from the
     * server clock.
     */
    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {
        try {
            ClickImpressionDTO clickImpressionDTO = new ClickImpressionDTO();
            // The adjustments below touch only the copy. pcClickDTO keeps its own fields apart
            // from clidMd5, which is set on it next.
            BeanCopierUtil.copyProperties(pcClickDTO, clickImpressionDTO);
            pcClickDTO.setClidMd5(Util.md5(clickImpressionDTO.getClick_id()));
            int eventTime = pcClickDTO.getTs().intValue();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            // The timezone label is a fixed string, set apart from the constant used to format
            // logTime.
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());
            clickImpressionDTO.setPlatform(PlatformEnum.PC.getCode());
            // 腾讯广告创意组件id,adgroup_id,ad_id变更为creative_id,adgroup_id，需兼容
            clickImpressionDTO.setAdgroup_id(clickImpressionDTO.getCreative_id());
            clickImpressionDTO.setAdgroup_name(clickImpressionDTO.getCreative_name());
            // Clearing the creative fields means that when no usable component is found below, the
            // BI log and the entity carry empty creative values rather than the id just moved to
            // adgroup.
            clickImpressionDTO.setCreative_id("");
            clickImpressionDTO.setCreative_name("");
            // A null parse result or an empty list leaves creative_id empty.
            List<TencentV3CreativeComponent> creativeComponents = JsonUtil.jsonToObject(clickImpressionDTO.getCreative_components_info(), new TypeReference<List<TencentV3CreativeComponent>>() {});
            if (creativeComponents != null && !creativeComponents.isEmpty()) {
                // 从组件中提取的创意id的取值：
                //视频若存在，使用视频id。
                //视频为空，则优先使用图集id。
                //视频为空、图集也为空，使用的是图片id。
                Boolean hasComponent = false;
                // Maps component type to id. When a type repeats, the merge function keeps the
                // later one. Example: video 5, video 7, image 9 gives video→7, so creative_id
                // becomes "7".
                Map<String, Long> componentType2Id = creativeComponents.stream()
                    .collect(Collectors.toMap(
                        TencentV3CreativeComponent::getType,
                        TencentV3CreativeComponent::getId,
                        (oldComponentId, newComponentId) -> newComponentId));
                // Priority is video, then image list, then image. hasComponent stops a
                // lower-priority type from overwriting an id already chosen.
                Long videoComponentId = componentType2Id.get(TencentV3ComponentType.VIDEO.getValue());
                if (videoComponentId != null) {
                    hasComponent = true;
                    clickImpressionDTO.setCreative_id(videoComponentId.toString());
                }
                if (!hasComponent) {
                    Long imageListComponentId = componentType2Id.get(TencentV3ComponentType.IMAGE_LIST.getValue());
                    if (imageListComponentId != null) {
                        hasComponent = true;
                        clickImpressionDTO.setCreative_id(imageListComponentId.toString());
                    }
                }
                if (!hasComponent) {
                    // If none of the three types is present, creative_id stays empty.
                    Long imageComponentId = componentType2Id.get(TencentV3ComponentType.IMAGE.getValue());
                    if (imageComponentId != null) {
                        clickImpressionDTO.setCreative_id(imageComponentId.toString());
                    }
                }
            }
            // The BI line is built after all remapping, so it shows the adjusted adgroup and
            // creative fields.
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);
            TencentPcClickEntity entity = new TencentPcClickEntity();
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            // Set explicitly because the md5 was computed after the first copy and so is not part
            // of clickImpressionDTO.
            entity.setClidMd5(pcClickDTO.getClidMd5());
            // ts and clickTs both hold the click second, and tsDate holds the same instant in
            // milliseconds.
            entity.setTs(eventTime);
            entity.setClickTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            // The producer is chosen by project id. If it is missing, the record is dropped after
            // the BI log has already been written.
            TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(pcClickDTO.getPid().toString());
            if (topicProducer == null) {
                log.error("[processPcClick] topic producer not exist,projectId={}", pcClickDTO.getPid());
            } else {
                // The message key is the table name, a hyphen, then the BI log id.
                topicProducer.send(MongoTableEnum.PC_CLICK.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
            }
        } catch (Exception e) {
            log.error("[processPcClick] process pc click exception,pcClickDTO={}", pcClickDTO, e);
        }
    }

    /**
     * Handles mobile clicks. It stamps server time, resolves the platform and iOS caids, expands
     * creative components, writes the BI log, and publishes an entity only for iOS and Android.
     */
    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        try {
            clickImpressionDTO.setTs(clickImpressionDTO.getTs());
            // Uses the server's current second, so log time and entity ts reflect when the click
            // was received rather than a media-supplied time.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());
            // Combines ip and ua for the entity's ipua field.
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            if ("android".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("ios".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
                // The caid parameter is a URL-encoded JSON array of caid entries; it is decoded
                // and parsed before use.
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {});
                    if (caidList != null && !caidList.isEmpty()) {
                        // Sorts by version, highest first: caid1 gets the md5 of the highest
                        // version and caid2 the next. Example: versions 3 and 5 give caid1 from 5
                        // and caid2 from 3. A single entry leaves caid2 unset.
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid_md5());
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid_md5());
                        }
                    }
                }
            } else {
                // An unknown os is still written to the BI log, but no Kafka table is chosen
                // below.
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            // 根据creative_components_info字段，将adgroup_id，adgroup_name，creative_id，creative_name字段解析出来
            clickImpressionDTO = Util.tencentClickComponentParser(clickImpressionDTO);

            // 字段存入click日志
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            // The BI log is written before the entity is built, so a later failure still leaves
            // the BI record.
            biLogManager.writeClickBiLog(content);
            // Stays null for any platform other than iOS and Android, which skips the Kafka send.
            MongoTableEnum mongoTable = null;
            TencentClickEntity entity = new TencentClickEntity();
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            // Device ids go onto the entity only when non-empty, and the idfa is also skipped when
            // it equals the constant compared below.
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    entity.setCaid1(clickImpressionDTO.getCaid1());
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(clickImpressionDTO.getCaid2());
                }
                if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5()) && !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa_md5())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
                // The booking flag picks the booking table for the same platform.
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                // The oaid md5 is kept unless it is empty or equals the fixed hash compared here,
                // ignoring case.
                if (StringUtils.hasText(clickImpressionDTO.getOaid_md5()) && !"9f89c84a559f573636a47ff8daed0d33".equalsIgnoreCase(clickImpressionDTO.getOaid_md5())) {
                    entity.setOaid(clickImpressionDTO.getOaid_md5());
                }
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK;
            }
            if (mongoTable != null) {
                // As in processPcClick, a missing producer is logged and the entity is not sent.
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
    }

    /**
     * Routes an in-app conversion. An unknown project is logged and stops here. A platform with no
     * conversion entry, or an entry whose upload type is not USER_ACTION_SET, uses the click's
     * callback URL. Otherwise the configured user-action-set endpoint is used.
     */
    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        String projectId = zlEvent.getProjectId();
        MediaInfo mediaInfo = mediaInfos.get(projectId);
        if (mediaInfo == null) {
            log.error("[uploadConversion] project media info not exist,projectId={},mediaProjectIds={},zlEvent={}", projectId, mediaInfos.keySet(), zlEvent);
            return;
        }
        // The key is the event's platform string, so it must match the platform attribute text in
        // configuration.
        ConversionInfo conversionInfo = mediaInfo.getConversionMap().get(zlEvent.getPlatform());
        if (conversionInfo == null) {
            uploadConversionByCallback(uploadInfo, zlEvent, mediaInfo);
            return;
        }
        if (TencentConversionUploadType.USER_ACTION_SET.getValue().equals(conversionInfo.getUploadType())) {
            uploadConversionByUserActionSet(uploadInfo, zlEvent, mediaInfo, conversionInfo);
        } else {
            uploadConversionByCallback(uploadInfo, zlEvent, mediaInfo);
        }
    }

    /**
     * Posts one action to the callback URL of the attributed click, with the token of the
     * project's authorized account in the headers. Events with no Tencent mapping return before
     * any request is made.
     */
    public void uploadConversionByCallback(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent, MediaInfo mediaInfo) {
        TencentConversionEnum conversionEnum = TencentConversionEnum.getCodeByZlEvent(zlEvent.getEventName());
        if (conversionEnum == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();

            String url = uploadInfo.getCallback();

            Map<String, Object> params = new HashMap<>();
            Map<String, Object> resultParams = new HashMap<>();
            Map<String, Object> userIdParams = new HashMap<>();
            // Platform codes are compared as strings because the event carries its platform as
            // text. iOS sends md5 of the upper-cased idfa. Android sends md5 of the lower-cased
            // imei, the oaid both plain and hashed, and md5 of the android id.
            if (PlatformEnum.IOS.getCode().toString().equals(zlEvent.getPlatform())) {
                if (StringUtils.hasText(zlEvent.getIdfa())) {
                    userIdParams.put("hash_idfa", Util.md5(zlEvent.getIdfa().toUpperCase()));
                }
            } else if (PlatformEnum.ANDROID.getCode().toString().equals(zlEvent.getPlatform())) {
                if (StringUtils.hasText(zlEvent.getImei())) {
                    userIdParams.put("hash_imei", Util.md5(zlEvent.getImei().toLowerCase()));
                }
                if (StringUtils.hasText(zlEvent.getOaid())) {
                    userIdParams.put("oaid", zlEvent.getOaid());
                    userIdParams.put("hash_oaid", Util.md5(zlEvent.getOaid()));
                }
                if (StringUtils.hasText(zlEvent.getAndroidId())) {
                    userIdParams.put("hash_android_id", Util.md5(zlEvent.getAndroidId()));
                }
            }
            // user_id is sent even when empty, for example on an unknown platform.
            params.put("user_id", userIdParams);
            params.put("action_type", conversionEnum.getCode());
            String uploadAmount = "";
            // Only PAY events with an amount carry action_param. uploadAmount appears in the
            // success log and stays empty otherwise.
            if (TencentConversionEnum.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())){
                Map<String, Object> actionParams = new HashMap<>();
                // The amount goes through DecimalUtil.getDecimalRoundDown with -2 and is sent as a
                // string on this route.
                uploadAmount = DecimalUtil.getDecimalRoundDown(zlEvent.getCurrencyAmount(), -2).toString();
                actionParams.put("value", uploadAmount);
                params.put("action_param", actionParams);
            }
            List<Object> list = new ArrayList<>();
            list.add(params);
            resultParams.put("actions", list);

            // The nonce reuses the BI log id generator, and the timestamp is the current second.
            Headers requestHeader = new Headers.Builder()
                .add("access-token", mediaAuthorizedAccountAccessor.getAccessTokenByAuthorizedAccountId(MediaEnum.TENCENT.getCode(), mediaInfo.getAuthorizedAccountId()))
                .add("timestamp", String.valueOf(DateUtil.getCurrentSecondsTime()))
                .add("nonce", String.valueOf(biLogManager.getLogId()))
                .build();
            // The body has the shape {"actions": [params]}.
            String response = HttpUtil.postJson(url, JsonUtil.objectToJson(resultParams), requestHeader);
            TencentConversionResponse conversionResponse = JsonUtil.jsonToObject(response, TencentConversionResponse.class);
            // A null parse, a non-zero code and an exception are each only logged, and the
            // conversion is not sent again.
            if (conversionResponse == null) {
                log.error("[uploadConversionByCallback] upload conversion response is null,url={},params={},response={},eventLogId={}", url, resultParams, response, zlEvent.getLogId());
                return;
            }
            if (conversionResponse.getCode() != 0) {
                log.error("[uploadConversionByCallback] upload conversion failed,code={},msg={},url={},params={},eventLogId={}", conversionResponse.getCode(), conversionResponse.getMessage(), url, resultParams, zlEvent.getLogId());
                return;
            }
            log.info("[uploadConversionByCallback] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={},uploadAmount={}",
                projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount(), uploadAmount);
        } catch (Exception e) {
            log.error("[uploadConversionByCallback] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    /**
     * Posts the action to the configured conversion upload url. The account and user-action-set
     * ids go in the body; the access token, timestamp and nonce go as URL parameters.
     */
    public void uploadConversionByUserActionSet(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent, MediaInfo mediaInfo, ConversionInfo conversionInfo) {
        TencentConversionEnum conversionEnum = TencentConversionEnum.getCodeByZlEvent(zlEvent.getEventName());
        if (conversionEnum == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            UserIdInfo userIdInfo = new UserIdInfo();
            if (PlatformEnum.IOS.getCode().toString().equals(zlEvent.getPlatform())) {
                // On this route a zero-filled idfa or oaid and an all-zero android id are not
                // sent. The iOS caid1 is paired with the configured caid version.
                if (StringUtils.hasText(zlEvent.getIdfa()) && !"00000000-0000-0000-0000-000000000000".equals(zlEvent.getIdfa())) {
                    userIdInfo.setHashIdfa(Util.md5(zlEvent.getIdfa().toUpperCase()));
                }
                if (StringUtils.hasText(zlEvent.getCaid1())) {
                    userIdInfo.setCaid(zlEvent.getCaid1());
                    userIdInfo.setCaidVersion(mediaInfo.getCaidVersion());
                }
            } else if (PlatformEnum.ANDROID.getCode().toString().equals(zlEvent.getPlatform())) {
                if (StringUtils.hasText(zlEvent.getImei())) {
                    userIdInfo.setHashImei(Util.md5(zlEvent.getImei().toLowerCase()));
                }
                if (StringUtils.hasText(zlEvent.getOaid()) && !"00000000-0000-0000-0000-000000000000".equals(zlEvent.getOaid())) {
                    userIdInfo.setHashOaid(Util.md5(zlEvent.getOaid()));
                }
                if (StringUtils.hasText(zlEvent.getAndroidId()) && !"0000000000000000".equals(zlEvent.getAndroidId())) {
                    userIdInfo.setHashAndroidId(Util.md5(zlEvent.getAndroidId()));
                }
            }

            Trace trace = new Trace();
            trace.setClickId(uploadInfo.getClickId());

            UserAction userAction = new UserAction();
            // action_time is parsed from the event's receive time. A non-numeric value throws, the
            // catch below logs it, and nothing is sent.
            userAction.setActionTime(Integer.valueOf(zlEvent.getReceiveTime()));
            userAction.setUserId(userIdInfo);
            userAction.setActionType(conversionEnum.getCode());
            userAction.setTrace(trace);

            String uploadAmount = "";
            if (TencentConversionEnum.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())){
                ActionParam actionParam = new ActionParam();
                // The rounded amount is stored as an Integer in action_param and then turned into
                // text only for the log.
                actionParam.setValue(DecimalUtil.getDecimalRoundDown(zlEvent.getCurrencyAmount(), -2));
                uploadAmount = actionParam.getValue().toString();
                userAction.setActionParam(actionParam);
            }

            Map<String, Object> requestParams = new HashMap<>();
            requestParams.put("account_id", conversionInfo.getDataNexusAccountId());
            requestParams.put("user_action_set_id", conversionInfo.getUserActionSetId());
            requestParams.put("actions", Collections.singletonList(userAction));
            Map<String, Object> urlParams = new HashMap<>();
            // The token is looked up by the data nexus account id as advertiser id, not by the
            // project's authorized account as on the callback route.
            urlParams.put("access_token", mediaAuthorizedAccountAccessor.getAccessTokenByAdvertiserId(MediaEnum.TENCENT.getCode(), conversionInfo.getDataNexusAccountId().toString()));
            urlParams.put("timestamp", DateUtil.getCurrentSecondsTime());
            urlParams.put("nonce", biLogManager.getLogId());

            // Headers are null because authentication travels in urlParams.
            String response = HttpUtil.postUrlParamAndJson(mediaInfo.getConversionUploadUrl(), urlParams, JsonUtil.objectToJson(requestParams), null);
            TencentConversionResponse conversionResponse = JsonUtil.jsonToObject(response, TencentConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadConversionByUserActionSet] upload conversion response is null,url={},params={},response={},eventLogId={}",
                    mediaInfo.getConversionUploadUrl(), requestParams, response, zlEvent.getLogId());
                return;
            }
            if (conversionResponse.getCode() != 0) {
                // Failure logs also carry the trace_id from the response.
                log.error("[uploadConversionByUserActionSet] upload conversion failed,code={},msg={},traceId={},url={},params={},eventLogId={}",
                    conversionResponse.getCode(), conversionResponse.getMessage(), conversionResponse.getTrace_id(), mediaInfo.getConversionUploadUrl(), requestParams, zlEvent.getLogId());
                return;
            }
            log.info("[uploadConversionByUserActionSet] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={},uploadAmount={}",
                projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount(), uploadAmount);
        } catch (Exception e) {
            log.error("[uploadConversionByUserActionSet] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    /**
     * Uploads a PC web conversion to the click's callback URL using the TencentPcConversion event
     * mapping. The unknown-event check runs before the project lookup.
     */
    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        TencentPcConversion conversion = TencentPcConversion.fromValue(zlEvent.getEventName());
        if (conversion == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            MediaInfo mediaInfo = mediaInfos.get(projectId);
            if (mediaInfo == null) {
                log.error("[uploadConversion] project media info not exist,projectId={},mediaProjectIds={},zlEvent={}", projectId, mediaInfos.keySet(), zlEvent);
                return;
            }

            String url = uploadInfo.getCallback();

            Map<String, Object> params = new HashMap<>();
            Map<String, Object> resultParams = new HashMap<>();
            // action_time is the raw receive time, and url is the global webConversionUrlParam.
            params.put("action_time", zlEvent.getReceiveTime());
            params.put("url", webConversionUrlParam);
            params.put("action_type", conversion.getCode());
            if (TencentPcConversion.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())){
                Map<String, Object> actionParams = new HashMap<>();
                // The amount is forwarded unchanged, without the DecimalUtil step that the mobile
                // routes use.
                actionParams.put("value", zlEvent.getCurrencyAmount());
                params.put("action_param", actionParams);
            }
            List<Object> list = new ArrayList<>();
            list.add(params);
            resultParams.put("actions", list);

            // The token header here is named access_token, and its value comes from the project's
            // authorized account.
            Headers requestHeader = new Headers.Builder()
                .add("access_token", mediaAuthorizedAccountAccessor.getAccessTokenByAuthorizedAccountId(MediaEnum.TENCENT.getCode(), mediaInfo.getAuthorizedAccountId()))
                .add("timestamp", String.valueOf(DateUtil.getCurrentSecondsTime()))
                .add("nonce", String.valueOf(biLogManager.getLogId()))
                .build();
            String response = HttpUtil.postJson(url, JsonUtil.objectToJson(resultParams), requestHeader);
            TencentConversionResponse conversionResponse = JsonUtil.jsonToObject(response, TencentConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadPcConversion] upload conversion response is null,url={},params={},response={},eventLogId={}", url, resultParams, response, zlEvent.getLogId());
                return;
            }
            if (conversionResponse.getCode() != 0) {
                log.error("[uploadPcConversion] upload conversion failed,code={},msg={},url={},params={},eventLogId={}",
                    conversionResponse.getCode(), conversionResponse.getMessage(), url, resultParams, zlEvent.getLogId());
                return;
            }
            log.info("[uploadPcConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",
                projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
        } catch (Exception e) {
            log.error("[uploadPcConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    /**
     * Uses the same case-insensitive os-to-code mapping as processClick. Null or any other value
     * gives UNKNOWN.
     */
    @Override
    public int platformNum(String os) {
        if ("android".equalsIgnoreCase(os)) {
            return PlatformEnum.ANDROID.getCode();
        } else if ("ios".equalsIgnoreCase(os)) {
            return PlatformEnum.IOS.getCode();
        }
        return PlatformEnum.UNKNOWN.getCode();
    }
}
