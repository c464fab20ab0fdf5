/*
 * Records ad clicks for app and PC traffic and reports in-app conversions back to the media's API
 * for each configured project. Two init calls read dom4j XML elements: one sets a global URL
 * parameter, and one builds a MediaInfo per project id in mediaInfos, which the upload methods
 * later read. The click handlers normalize a ClickImpressionDTO, choose a creative id from the
 * component JSON, write a BI log line, then copy the data into a click entity and send it as JSON
 * to the project's Kafka click producer. uploadConversion picks a callback-URL upload or a
 * user-action-set upload from the platform's ConversionInfo; both post JSON and treat response
 * code 0 as success. Every handler catches its own exceptions and only logs them, so callers never
 * see a failure and nothing is retried.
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
 * Spring singleton under the bean name given here, so a single instance holds the configuration
 * for all projects in mediaInfos.
 */
@Service("tencent_wechat_video")
public class TencentWechatVideo implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(TencentWechatVideo.class);

    @Autowired
    MediaAuthorizedAccountAccessor mediaAuthorizedAccountAccessor;
    @Autowired
    AttributionManager attributionManager;
    @Autowired
    KafkaManager kafkaManager;
    @Autowired
    BiLogManager biLogManager;

    /**
     * Project id to per-project media config; only init(projectId, ele) writes it, and uploads for
     * a project missing here log an error and return without sending anything.
     */
    final Map<String, MediaInfo> mediaInfos = new HashMap<>();
    /**
     * Set by init(Element) and sent as the "url" field of every PC conversion action; it is null
     * if that init never ran or the attribute is absent.
     */
    String webConversionUrlParam;


    @Override
    public void init(Element ele) {
        // dom4j returns null for a missing attribute, so a missing attribute leaves the field null
        // rather than failing.
        this.webConversionUrlParam = ele.attributeValue("web_conversion_url_param");
    }

    @Override
    public void init(String projectId, Element ele) {
        String mediaName = ele.attributeValue("name");
        String conversionUploadUrl = ele.attributeValue("conversion_upload_url");
        String authorizedAccountId = ele.attributeValue("authorized_account_id");
        // Integer.valueOf throws NumberFormatException when caid_version is missing or not
        // numeric; nothing here catches it, so init fails and the project never reaches
        // mediaInfos.
        Integer caidVersion = Integer.valueOf(ele.attributeValue("caid_version"));
        Map<String, ConversionInfo> conversionInfoMap = new HashMap<>();
        // Each child conversion element becomes one ConversionInfo keyed by its platform
        // attribute; a second element with the same platform replaces the first. The key must
        // equal the platform string that zlEvent.getPlatform() returns, or uploadConversion falls
        // back to the callback route.
        for (Iterator<Node> conversionIter = ele.selectNodes("./conversion").iterator(); conversionIter.hasNext(); ) {
            Element conversionElement = (Element) conversionIter.next();
            String uploadType = conversionElement.attributeValue("upload_type");
            String platform = conversionElement.attributeValue("platform");
            // Both ids are parsed eagerly, so a missing or non-numeric value aborts the whole
            // project init, just as caid_version does.
            Integer dataNexusAccountId = Integer.valueOf(conversionElement.attributeValue("data_nexus_account_id"));
            Integer userActionSetId = Integer.valueOf(conversionElement.attributeValue("user_action_set_id"));
            ConversionInfo conversionInfo = new ConversionInfo(uploadType, platform, dataNexusAccountId, userActionSetId);
            conversionInfoMap.put(platform, conversionInfo);
        }

        MediaInfo mediaInfo = new MediaInfo(mediaName, conversionUploadUrl, authorizedAccountId, caidVersion, conversionInfoMap);
        // Calling init again for the same project id replaces its earlier MediaInfo.
        mediaInfos.put(projectId, mediaInfo);
    }

    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {
        try {
            // The PC DTO is copied into a ClickImpressionDTO so that the BI log and the stored
            // entity are built from the same shape as app clicks.
            ClickImpressionDTO clickImpressionDTO = new ClickImpressionDTO();
            BeanCopierUtil.copyProperties(pcClickDTO, clickImpressionDTO);

            // The click-id MD5 is stored on the incoming DTO and copied onto the entity explicitly
            // further down.
            pcClickDTO.setClidMd5(Util.md5(clickImpressionDTO.getClick_id()));

            // PC clicks take their event time from the request's ts in seconds, narrowed to int,
            // whereas processClick uses the current server time; a null ts throws and is caught at
            // the bottom.
            int eventTime = pcClickDTO.getTs().intValue();

            // Log time is formatted in Constant.DEFAULT_TIMEZONE, while the dTimezone label is a
            // separate fixed string that is not derived from that constant.
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE.intValue(), DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");

            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());
            clickImpressionDTO.setPlatform(PlatformEnum.PC.getCode());
            // The media's creative id and name become the adgroup fields, and the creative fields
            // are reset to empty so they stay "" unless the component lookup below finds an id.
            clickImpressionDTO.setAdgroup_id(clickImpressionDTO.getCreative_id());
            clickImpressionDTO.setAdgroup_name(clickImpressionDTO.getCreative_name());
            clickImpressionDTO.setCreative_id("");
            clickImpressionDTO.setCreative_name("");

            // If the component JSON yields null or an empty list, creative_id stays "".
            List<TencentV3CreativeComponent> creativeComponents = JsonUtil.jsonToObject(clickImpressionDTO.getCreative_components_info(), new TypeReference<List<TencentV3CreativeComponent>>() {
            });
            if (creativeComponents != null && !creativeComponents.isEmpty()) {
                Boolean hasComponent = false;
                // Maps component type to id, keeping the later id on duplicate types:
                // [{VIDEO,3},{IMAGE,5},{VIDEO,7}] gives VIDEO→7 and IMAGE→5. Collectors.toMap
                // throws on a null id, which drops the whole click through the catch.
                Map<String, Long> componentType2Id = creativeComponents.stream().collect(Collectors.toMap(TencentV3CreativeComponent::getType, TencentV3CreativeComponent::getId, (oldComponentId, newComponentId) -> newComponentId));
                // Priority is video, then image list, then image, and hasComponent stops the lower
                // lookups; with the map above creative_id becomes "7" even though an image exists.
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
                    Long imageComponentId = componentType2Id.get(TencentV3ComponentType.IMAGE.getValue());
                    if (imageComponentId != null) {
                        clickImpressionDTO.setCreative_id(imageComponentId.toString());
                    }
                }
            }

            // The BI log is written before the Kafka step, so a click can be logged even when the
            // producer is missing or the send fails.
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);

            TencentPcClickEntity entity = new TencentPcClickEntity();
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            // clidMd5 is set by hand because it was computed on pcClickDTO, not on the
            // ClickImpressionDTO that the bean copy reads.
            entity.setClidMd5(pcClickDTO.getClidMd5());
            entity.setTs(eventTime);
            entity.setClickTs(eventTime);
            // ts, clickTs and tsDate all describe the same event second; tsDate is the millisecond
            // Date form of it.
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));

            // Producers are looked up by project id; when none exists the entity is not sent but
            // the click was already logged.
            TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(pcClickDTO.getPid().toString());
            if (topicProducer == null) {
                log.error("[processPcClick] topic producer not exist,projectId={}", pcClickDTO.getPid());
            } else {
                // The message key is the PC click table name, a dash and the log id, so each click
                // gets its own key.
                topicProducer.send(MongoTableEnum.PC_CLICK.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
            }
        } catch (Exception e) {
            // Every exception, including JSON parse errors, ends here; the method never throws to
            // its caller.
            log.error("[processPcClick] process pc click exception,pcClickDTO={}", pcClickDTO, e);
        }
    }

    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        try {
            clickImpressionDTO.setTs(clickImpressionDTO.getTs());

            // App clicks are stamped with current server seconds, and this value, not the request
            // ts, later becomes the entity's ts and tsDate.
            int eventTime = DateUtil.getCurrentSecondsTime();

            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE.intValue(), DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");

            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            // The ip/ua value is computed for every platform and stored on the entity, but only
            // iOS and Android clicks are sent.
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            // os is matched case-insensitively; anything else, including null, becomes UNKNOWN.
            // Such clicks are BI-logged, but mongoTable stays null, so no Kafka message is sent.
            if ("android".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("ios".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    // The caid parameter is URL-encoded JSON holding a list of caid entries with
                    // versions.
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {
                    });
                    if (caidList != null && !caidList.isEmpty()) {
                        // Sorts by version in descending order: versions [1,3,2] put version 3's
                        // MD5 into caid1 and version 2's into caid2, and any further entries are
                        // ignored. A null version throws inside the comparator and drops the
                        // click.
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid_md5());
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid_md5());
                        }
                    }
                }
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }
            // Same adgroup and creative reshuffle as in processPcClick, so both click paths log
            // the same fields.
            clickImpressionDTO.setAdgroup_id(clickImpressionDTO.getCreative_id());
            clickImpressionDTO.setAdgroup_name(clickImpressionDTO.getCreative_name());
            clickImpressionDTO.setCreative_id("");
            clickImpressionDTO.setCreative_name("");

            List<TencentV3CreativeComponent> creativeComponents = JsonUtil.jsonToObject(clickImpressionDTO.getCreative_components_info(), new TypeReference<List<TencentV3CreativeComponent>>() {
            });
            if (creativeComponents != null && !creativeComponents.isEmpty()) {
                Boolean hasComponent = false;
                // Duplicate component types keep the later id, and a null id throws, as in
                // processPcClick.
                Map<String, Long> componentType2Id = creativeComponents.stream().collect(Collectors.toMap(TencentV3CreativeComponent::getType, TencentV3CreativeComponent::getId, (oldComponentId, newComponentId) -> newComponentId));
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
                    Long imageComponentId = componentType2Id.get(TencentV3ComponentType.IMAGE.getValue());
                    if (imageComponentId != null) {
                        clickImpressionDTO.setCreative_id(imageComponentId.toString());
                    }
                }
            }

            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);

            // Stays null for UNKNOWN platforms, which suppresses the Kafka send below.
            MongoTableEnum mongoTable = null;

            TencentClickEntity entity = new TencentClickEntity();
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                // caid values are copied only when non-blank, so blank ones do not overwrite
                // whatever the bean copy set.
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    entity.setCaid1(clickImpressionDTO.getCaid1());
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(clickImpressionDTO.getCaid2());
                }
                // idfa_md5 goes into the entity's idfa field only when it is non-blank and differs
                // from the literal compared here.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5()) && !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa_md5())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
                // The booking flag on the click decides between the booking and the ordinary click
                // table for each platform.
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                // oaid_md5 is compared with a fixed literal ignoring case; a matching value is not
                // stored as the entity's oaid.
                if (StringUtils.hasText(clickImpressionDTO.getOaid_md5()) && !"9f89c84a559f573636a47ff8daed0d33".equalsIgnoreCase(clickImpressionDTO.getOaid_md5())) {
                    entity.setOaid(clickImpressionDTO.getOaid_md5());
                }
                mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK;
            }

            if (mongoTable != null) {
                // Same producer lookup as for PC clicks; the key prefix is the table chosen above.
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

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // Conversions are routed by project id, then by the event's platform string.
        String projectId = zlEvent.getProjectId();
        MediaInfo mediaInfo = mediaInfos.get(projectId);
        if (mediaInfo == null) {
            log.error("[uploadConversion] project media info not exist,projectId={},mediaProjectIds={},zlEvent={}", projectId, mediaInfos.keySet(), zlEvent);
            return;
        }
        ConversionInfo conversionInfo = mediaInfo.getConversionMap().get(zlEvent.getPlatform());
        // A platform with no conversion element in the config uses the callback upload.
        if (conversionInfo == null) {
            this.uploadConversionByCallback(uploadInfo, zlEvent, mediaInfo);
            return;
        }
        // Only the USER_ACTION_SET upload type takes the data-source route; any other upload_type
        // value also falls back to the callback.
        if (TencentConversionUploadType.USER_ACTION_SET.getValue().equals(conversionInfo.getUploadType())) {
            this.uploadConversionByUserActionSet(uploadInfo, zlEvent, mediaInfo, conversionInfo);
        } else {
            this.uploadConversionByCallback(uploadInfo, zlEvent, mediaInfo);
        }
    }

    /**
     * Reports one conversion to the callback URL carried in uploadInfo, authenticating with the
     * token of the project's authorized account.
     */
    public void uploadConversionByCallback(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent, MediaInfo mediaInfo) {
        // Events whose name has no mapped conversion type are ignored without logging.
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
            // Platform is compared with the PlatformEnum code as a string. IDFA is upper-cased and
            // IMEI lower-cased before MD5, OAID is sent both raw and hashed, and Android ID is
            // hashed as is. Any other platform sends an empty user_id object.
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
            // The body ends up as
            // {"actions":[{"user_id":{...},"action_type":code,"action_param":{"value":amount}}]},
            // and action_param is present only for payments.
            params.put("user_id", userIdParams);
            params.put("action_type", conversionEnum.getCode());
            String uploadAmount = "";
            // An amount is attached only to the PAY event with a non-blank amount; otherwise
            // uploadAmount stays "" and only appears in the success log.
            if (TencentConversionEnum.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                Map<String, Object> actionParams = new HashMap<>();
                uploadAmount = DecimalUtil.getDecimalRoundDown(zlEvent.getCurrencyAmount(), -2).toString();
                actionParams.put("value", uploadAmount);
                params.put("action_param", actionParams);
            }
            List<Object> list = new ArrayList<>();
            list.add(params);
            resultParams.put("actions", list);
            // The token is fetched per request by the configured authorized account id, and the
            // nonce is a fresh log id, so two uploads never share one.
            Headers requestHeader = new Headers.Builder().
                    add("access-token", mediaAuthorizedAccountAccessor.getAccessTokenByAuthorizedAccountId(MediaEnum.TENCENT.getCode(), mediaInfo.getAuthorizedAccountId())).
                    add("timestamp", String.valueOf(DateUtil.getCurrentSecondsTime())).
                    add("nonce", String.valueOf(biLogManager.getLogId())).
                    build();
            String response = HttpUtil.postJson(url, JsonUtil.objectToJson(resultParams), requestHeader);
            // A null parse result and a non-zero code are logged separately; only code 0 counts as
            // success.
            TencentConversionResponse conversionResponse = JsonUtil.jsonToObject(response, TencentConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadConversionByCallback] upload conversion response is null,url={},params={},response={},eventLogId={}", url, resultParams, response, zlEvent.getLogId());
                return;
            }
            if (conversionResponse.getCode() != 0) {
                log.error("[uploadConversionByCallback] upload conversion failed,code={},msg={},url={},params={},eventLogId={}", conversionResponse.getCode(), conversionResponse.getMessage(), url, resultParams, zlEvent.getLogId());
                return;
            }
            log.info("[uploadConversionByCallback] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={},uploadAmount={}", projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount(), uploadAmount);
        } catch (Exception e) {
            log.error("[uploadConversionByCallback] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    /**
     * Reports one conversion to the project's configured upload URL for the data source named in
     * conversionInfo, tying it to the click through the click id.
     */
    public void uploadConversionByUserActionSet(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent, MediaInfo mediaInfo, ConversionInfo conversionInfo) {
        TencentConversionEnum conversionEnum = TencentConversionEnum.getCodeByZlEvent(zlEvent.getEventName());
        if (conversionEnum == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            // Identifiers that are missing stay null in UserIdInfo rather than being set to empty
            // strings.
            UserIdInfo userIdInfo = new UserIdInfo();
            if (PlatformEnum.IOS.getCode().toString().equals(zlEvent.getPlatform())) {
                // The IDFA is skipped when blank or equal to the literal compared here; otherwise
                // it is upper-cased before hashing, as in the callback route.
                if (StringUtils.hasText(zlEvent.getIdfa()) && !"00000000-0000-0000-0000-000000000000".equals(zlEvent.getIdfa())) {
                    userIdInfo.setHashIdfa(Util.md5(zlEvent.getIdfa().toUpperCase()));
                }
                // The caid is paired with the caid version from the project config, not with a
                // version carried by the event.
                if (StringUtils.hasText(zlEvent.getCaid1())) {
                    userIdInfo.setCaid(zlEvent.getCaid1());
                    userIdInfo.setCaidVersion(mediaInfo.getCaidVersion());
                }
            } else if (PlatformEnum.ANDROID.getCode().toString().equals(zlEvent.getPlatform())) {
                if (StringUtils.hasText(zlEvent.getImei())) {
                    userIdInfo.setHashImei(Util.md5(zlEvent.getImei().toLowerCase()));
                }
                // OAID and Android ID are hashed only when non-blank and different from the
                // literals compared here; unlike the callback route, the raw OAID is not sent.
                if (StringUtils.hasText(zlEvent.getOaid()) && !"00000000-0000-0000-0000-000000000000".equals(zlEvent.getOaid())) {
                    userIdInfo.setHashOaid(Util.md5(zlEvent.getOaid()));
                }
                if (StringUtils.hasText(zlEvent.getAndroidId()) && !"0000000000000000".equals(zlEvent.getAndroidId())) {
                    userIdInfo.setHashAndroidId(Util.md5(zlEvent.getAndroidId()));
                }
            }

            Trace trace = new Trace();
            // The click id from uploadInfo is what links this conversion to the earlier click.
            trace.setClickId(uploadInfo.getClickId());

            UserAction userAction = new UserAction();
            // Action time is the event's receive time parsed as an Integer; a non-numeric value
            // throws and is logged by the catch below.
            userAction.setActionTime(Integer.valueOf(zlEvent.getReceiveTime()));
            userAction.setUserId(userIdInfo);
            userAction.setActionType(conversionEnum.getCode());
            userAction.setTrace(trace);

            String uploadAmount = "";
            if (TencentConversionEnum.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                ActionParam actionParam = new ActionParam();
                // The rounded amount is stored in an Integer field, and its string form is kept
                // only for the success log.
                actionParam.setValue(DecimalUtil.getDecimalRoundDown(zlEvent.getCurrencyAmount(), -2));
                uploadAmount = actionParam.getValue().toString();
                userAction.setActionParam(actionParam);
            }

            // The body holds the data source account id, the action set id and a single-element
            // action list, serialized with the JsonProperty names of the nested classes.
            Map<String, Object> requestParams = new HashMap<>();
            requestParams.put("account_id", conversionInfo.getDataNexusAccountId());
            requestParams.put("user_action_set_id", conversionInfo.getUserActionSetId());
            requestParams.put("actions", Collections.singletonList(userAction));
            Map<String, Object> urlParams = new HashMap<>();
            // Authentication goes in URL parameters, with no headers. The token is looked up by
            // the data source account id used as an advertiser id, unlike the callback route,
            // which uses the authorized account id.
            urlParams.put("access_token", mediaAuthorizedAccountAccessor.getAccessTokenByAdvertiserId(MediaEnum.TENCENT.getCode(), conversionInfo.getDataNexusAccountId().toString()));
            urlParams.put("timestamp", DateUtil.getCurrentSecondsTime());
            urlParams.put("nonce", biLogManager.getLogId());
            String response = HttpUtil.postUrlParamAndJson(mediaInfo.getConversionUploadUrl(), urlParams, JsonUtil.objectToJson(requestParams), null);
            TencentConversionResponse conversionResponse = JsonUtil.jsonToObject(response, TencentConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadConversionByUserActionSet] upload conversion response is null,url={},params={},response={},eventLogId={}", mediaInfo.getConversionUploadUrl(), requestParams, response, zlEvent.getLogId());
                return;
            }
            if (conversionResponse.getCode() != 0) {
                // The failure log also records the response trace id, which the other upload
                // routes do not log.
                log.error("[uploadConversionByUserActionSet] upload conversion failed,code={},msg={},traceId={},url={},params={},eventLogId={}", conversionResponse.getCode(), conversionResponse.getMessage(), conversionResponse.getTrace_id(), mediaInfo.getConversionUploadUrl(), requestParams, zlEvent.getLogId());
                return;
            }
            log.info("[uploadConversionByUserActionSet] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={},uploadAmount={}", projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount(), uploadAmount);
        } catch (Exception e) {
            log.error("[uploadConversionByUserActionSet] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // PC event names without a mapped PC conversion return before any config lookup or
        // request.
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
            // Like the app callback route, the action is posted to the callback URL from
            // uploadInfo.
            String url = uploadInfo.getCallback();
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> resultParams = new HashMap<>();
            // action_time is passed as the raw receive time, and url is the global value set by
            // init(Element).
            params.put("action_time", zlEvent.getReceiveTime());
            params.put("url", this.webConversionUrlParam);
            params.put("action_type", conversion.getCode());
            // The PC amount is sent as the raw string from the event, with none of the rounding
            // the app uploads apply.
            if (TencentPcConversion.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                Map<String, Object> actionParams = new HashMap<>();
                actionParams.put("value", zlEvent.getCurrencyAmount());
                params.put("action_param", actionParams);
            }
            List<Object> list = new ArrayList<>();
            list.add(params);
            resultParams.put("actions", list);
            // The token header name here uses an underscore, while the app callback route uses a
            // hyphen.
            Headers requestHeader = new Headers.Builder().
                    add("access_token", mediaAuthorizedAccountAccessor.getAccessTokenByAuthorizedAccountId(MediaEnum.TENCENT.getCode(), mediaInfo.getAuthorizedAccountId())).
                    add("timestamp", String.valueOf(DateUtil.getCurrentSecondsTime())).
                    add("nonce", String.valueOf(biLogManager.getLogId())).
                    build();
            String response = HttpUtil.postJson(url, JsonUtil.objectToJson(resultParams), requestHeader);
            TencentConversionResponse conversionResponse = JsonUtil.jsonToObject(response, TencentConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadPcConversion] upload conversion response is null,url={},params={},response={},eventLogId={}", url, resultParams, response, zlEvent.getLogId());
                return;
            }
            if (conversionResponse.getCode() != 0) {
                log.error("[uploadPcConversion] upload conversion failed,code={},msg={},url={},params={},eventLogId={}", conversionResponse.getCode(), conversionResponse.getMessage(), url, resultParams, zlEvent.getLogId());
                return;
            }
            log.info("[uploadPcConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}", projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
        } catch (Exception e) {
            log.error("[uploadPcConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    @Override
    public int platformNum(String os) {
        if ("android".equalsIgnoreCase(os)) {
            return PlatformEnum.ANDROID.getCode();
        } else if ("ios".equalsIgnoreCase(os)) {
            return PlatformEnum.IOS.getCode();
        } else {
            return PlatformEnum.UNKNOWN.getCode();
        }
    }

    @Data
    @AllArgsConstructor
    private class MediaInfo {
        private String name;
        private String conversionUploadUrl;
        private String authorizedAccountId;
        private Integer caidVersion;
        private Map<String, ConversionInfo> conversionMap;
    }

    @Data
    @AllArgsConstructor
    private class ConversionInfo {
        private String uploadType;
        private String platform;
        private Integer dataNexusAccountId;
        private Integer userActionSetId;
    }


    @Data
    private class UserAction {
        @JsonProperty(value = "action_time")
        private Integer actionTime;
        @JsonProperty(value = "user_id")
        private UserIdInfo userId;
        @JsonProperty(value = "action_type")
        private String actionType;
        @JsonProperty(value = "action_param")
        private ActionParam actionParam;
        private Trace trace;
    }

    @Data
    private class UserIdInfo {
        @JsonProperty(value = "hash_imei")
        private String hashImei;
        @JsonProperty(value = "hash_android_id")
        private String hashAndroidId;
        @JsonProperty(value = "hash_oaid")
        private String hashOaid;
        @JsonProperty(value = "hash_idfa")
        private String hashIdfa;
        /**
         * Serialized under its own field name; it is set only together with caidVersion.
         */
        private String caid;
        @JsonProperty(value = "caid_version")
        private Integer caidVersion;
    }

    @Data
    private class ActionParam {
        private Integer value;
    }

    @Data
    private class Trace {
        @JsonProperty(value = "click_id")
        private String clickId;
    }
}
