package com.fennolor.keel.bi.advtracking.media.manager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.DeviceInfoEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaCategory;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.ToutiaoAttributionCode;
import com.fennolor.keel.bi.advtracking.constant.enumeration.ToutiaoConvertSource;
import com.fennolor.keel.bi.advtracking.db.accessor.TrackInfoAccessor;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ReinstallEntity;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.model.ToutiaoAttributionGetConfig;
import com.fennolor.keel.bi.advtracking.model.ToutiaoAttributionRequest;
import com.fennolor.keel.bi.advtracking.model.ToutiaoAttributionResponse;
import com.fennolor.keel.bi.advtracking.model.TrackInfo;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class AttributionManager {

    private final static Logger log = LoggerFactory.getLogger(AttributionManager.class);

    @Autowired
    CacheManager cacheManager;

    @Autowired
    DynamicMongoTemplate dynamicMongoTemplate;

    @Autowired
    TrackInfoAccessor trackInfoAccessor;

    final Map<String, ToutiaoAttributionGetConfig> toutiaoAttributionConfigMap = new HashMap<>();

    /**
     * @param attributionEntity 归因结果
     * @param logIdfv           激活log设备的idfv
     * @param updateAttribution 是否用头条归因更新归因结果
     */
    public AttributionEntity compareAttributionResult(AttributionEntity attributionEntity, String logIdfv, Boolean updateAttribution) {
        // Projects with no Toutiao config keyed by their pid skip the query entirely and keep
        // their own attribution.
        ToutiaoAttributionGetConfig toutiaoAttributionGetConfig = toutiaoAttributionConfigMap.get(attributionEntity.getPid());
        if (toutiaoAttributionGetConfig == null) {
            return attributionEntity;
        }

        boolean needRetry = Boolean.TRUE;
        int retryTimes = toutiaoAttributionGetConfig.getRetryTimes();
        ToutiaoAttributionResponse toutiaoAttributionResponse = null;
        ToutiaoAttributionRequest attributionRequest = new ToutiaoAttributionRequest();
        attributionRequest.setPlatform("ios").setPackageName(toutiaoAttributionGetConfig.getPackageName());
        // The idfv stored on the attribution wins. The idfv from the activation log is used only
        // when the stored one is blank.
        if (StringUtils.hasText(attributionEntity.getIdfv())) {
            attributionRequest.setIdfv(attributionEntity.getIdfv());
        } else {
            attributionRequest.setIdfv(logIdfv);
        }
        String requestBody = JsonUtil.objectToJson(attributionRequest);

        // 查询头条归因,按返回码决定是否重试
        do {
            // 调用头条归因接口,获取归因信息
            try {
                String response = HttpUtil.postJson(toutiaoAttributionGetConfig.getUrl(), requestBody, null);
                toutiaoAttributionResponse = JsonUtil.jsonToObject(response, ToutiaoAttributionResponse.class);
                if (toutiaoAttributionResponse != null) {
                    ToutiaoAttributionCode attributionCode = ToutiaoAttributionCode.fromValue(toutiaoAttributionResponse.getCode());
                    if (attributionCode == null) {
                        log.error("[compareAttributionResult] unknown toutiao attribution response code,code={},msg={},url={},params={},attribution={}",
                                toutiaoAttributionResponse.getCode(), toutiaoAttributionResponse.getMessage(), toutiaoAttributionGetConfig.getUrl(), requestBody, attributionEntity);
                        // Unknown codes are logged and retried like transient errors.
                        continue;
                    }
                    switch (attributionCode) {
                        case SUCCESS:
                            needRetry = Boolean.FALSE;
                            // 接口返回归因成功,又有数据,直接返回
                            log.info("[compareAttributionResult] get toutiao attribution success,toutiaoAttribution={},attribution={}", toutiaoAttributionResponse, attributionEntity);
                            break;
                        // A parameter error or a passed attribution window cannot change on a
                        // repeat call, so the loop stops.
                        case PARAM_ERROR:
                        case ATTRIBUTION_WINDOW_PASSED:
                            // 重试也没用,直接返回
                            needRetry = Boolean.FALSE;
                            break;
                        case ATTRIBUTION_FAILED:
                        case WAIT_FOR_ATTRIBUTION:
                            // A failed or pending attribution waits the configured interval and
                            // leaves needRetry true, so the next loop pass calls the API again.
                            Thread.sleep(toutiaoAttributionGetConfig.getRetryIntervalMs());
                            break;
                        case SDK_EVENT_NOT_FOUND:
                            Thread.sleep(toutiaoAttributionGetConfig.getRetryIntervalMs());
                            break;
                    }
                }
            } catch (Exception e) {
                log.error("[compareAttributionResult] get toutiao attribution exception,attribution={}", attributionEntity, e);
                continue;
            }
        } while (needRetry && --retryTimes > 0);

        if (toutiaoAttributionResponse == null) {
            log.error("[compareAttributionResult] get toutiao attribution response is null,url={},params={},attribution={}",
                    toutiaoAttributionGetConfig.getUrl(), requestBody, attributionEntity);
            return attributionEntity;
        }
        // This checks the raw code, not the enum. If the retries ran out while the last answer was
        // still pending or failed, the original attribution is returned unchanged.
        if (toutiaoAttributionResponse.getCode() != 0) {
            log.warn("[compareAttributionResult] get toutiao attribution failed,code={},msg={},url={},params={},attribution={}",
                    toutiaoAttributionResponse.getCode(), toutiaoAttributionResponse.getMessage(), toutiaoAttributionGetConfig.getUrl(),
                    requestBody, attributionEntity);
            return attributionEntity;
        }

        // 归因对比,有些会对比,但是不会更新归因
        if (!updateAttribution) {
            return attributionEntity;
        }
        ToutiaoConvertSource convertSource = ToutiaoConvertSource.fromValue(toutiaoAttributionResponse.getConvertSource());
        // An unrecognised convert source, or OTHERS, leaves the attribution as it is.
        if (convertSource == null || ToutiaoConvertSource.OTHERS.equals(convertSource)) {
            return attributionEntity;
        }

        // 如果当前归因是自然量,则直接使用头条的归因,如果不是自然量,则要对比其时间,如果头条广告点击时间大于当前归因,则更换为头条的归因
        if (!MediaEnum.ORGANIC.getCode().equals(attributionEntity.getMedia())) {
            long mediaLastTouchTime = toutiaoAttributionResponse.getLastTouchTime();
            // A non-organic attribution is replaced only when the Toutiao last touch is strictly
            // later than the current click. On equal timestamps the existing attribution is kept.
            if (attributionEntity.getClickTs().intValue() >= mediaLastTouchTime) {
                return attributionEntity;
            }
        }

        try {
            // The action track URL is preferred. The active track URL is used only when the action
            // URL is blank.
            String trackUrl = toutiaoAttributionResponse.getActionTrackUrl();
            if (!StringUtils.hasText(trackUrl)) {
                trackUrl = toutiaoAttributionResponse.getActiveTrackUrl();
            }
            if (!StringUtils.hasText(trackUrl)) {
                log.error("[compareAttributionResult] toutiao attribution track url is empty,toutiaoAttribution={},attribution={}", toutiaoAttributionResponse, attributionEntity);
                return attributionEntity;
            }
            // The track id is read from the track_id query parameter of the track URL. If it is
            // missing or not numeric, the catch below leaves the entity partly updated and does
            // not set the success flag.
            Map<String, Object> trackParamMap = HttpUtil.getRequestParameter(trackUrl);
            Long trackId = Long.valueOf(trackParamMap.get("track_id").toString());
            TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(trackId);
            attributionEntity.setClickTime(DateUtil.zoneFormat(toutiaoAttributionResponse.getLastTouchTime().intValue(), Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            attributionEntity.setClickTs(toutiaoAttributionResponse.getLastTouchTime().intValue());
            attributionEntity.setMedia(trackInfo.getMediaPlatformCode());
            if (trackInfo != null) {
                attributionEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
            }
            attributionEntity.setNetworkname(trackInfo.getMediaPlatformName());
            attributionEntity.setAccount_id(toutiaoAttributionResponse.getAdvertiserId().toString());
            attributionEntity.setCampaign_id(toutiaoAttributionResponse.getProjectId().toString());
            if (StringUtils.hasText(toutiaoAttributionResponse.getProjectName())) {
                // Pipes and newlines are stripped from the project name before it is stored as the
                // campaign name.
                attributionEntity.setCampaign_name(toutiaoAttributionResponse.getProjectName().replaceAll("\\|", "").replaceAll("\n", ""));
            }
            attributionEntity.setAdgroup_id(toutiaoAttributionResponse.getPromotionId().toString());
            // Promotion names are cleaned the same way, since the creative name below reuses this
            // value.
            if (StringUtils.hasText(toutiaoAttributionResponse.getPromotionName())) {
                attributionEntity.setAdgroup_name(toutiaoAttributionResponse.getPromotionName().
                        replaceAll("\\|", "").replaceAll("\n", ""));
            }
            // 创意id默认取promotionId,mid3不为0时取mid3,否则mid1不为0时取mid1
            attributionEntity.setCreative_id(toutiaoAttributionResponse.getPromotionId().toString());
            attributionEntity.setCreative_name(attributionEntity.getAdgroup_name());
            // Example: with promotionId 11, mid3 0 and mid1 55, the creative id is 55. If both
            // mids were 0, it would stay 11.
            if (!"0".equals(toutiaoAttributionResponse.getMid3().toString())) {
                attributionEntity.setCreative_id(toutiaoAttributionResponse.getMid3().toString());
            } else if (!"0".equals(toutiaoAttributionResponse.getMid1().toString())) {
                attributionEntity.setCreative_id(toutiaoAttributionResponse.getMid1().toString());
            }
            // The tracker is hashed from the fields set just above, so they must be assigned
            // before this call.
            attributionEntity.setTracker(getMobileMediaTrackerMd5(trackInfo.getTrackId(), attributionEntity.getNetworkname(), attributionEntity.getCampaign_id(), attributionEntity.getCampaign_name(), attributionEntity.getAdgroup_id(), attributionEntity.getAdgroup_name(), attributionEntity.getCreative_id(), attributionEntity.getCreative_name()));
            attributionEntity.setTrackername(trackInfo.getTrackName() + ":" + trackInfo.getTrackId());
            attributionEntity.setCallback(toutiaoAttributionResponse.getCallbackUrl());
            attributionEntity.setCallbackParam(toutiaoAttributionResponse.getCallbackParam());
            attributionEntity.setCsite(toutiaoAttributionResponse.getCsite().toString());
            attributionEntity.setRequest_id(toutiaoAttributionResponse.getReqId());
            attributionEntity.setMid1(toutiaoAttributionResponse.getMid1().toString());
            attributionEntity.setMid2(toutiaoAttributionResponse.getMid2().toString());
            attributionEntity.setMid3(toutiaoAttributionResponse.getMid3().toString());
            attributionEntity.setMid4(toutiaoAttributionResponse.getMid4().toString());
            attributionEntity.setMid5(toutiaoAttributionResponse.getMid5().toString());
            attributionEntity.setMid6(toutiaoAttributionResponse.getMid6().toString());
            attributionEntity.setTrack_id(trackInfo.getTrackId().toString());
            attributionEntity.setTrack_name(trackInfo.getTrackName());
            attributionEntity.setAttributionDeviceInfo(DeviceInfoEnum.TOUTIAO.getField());
            attributionEntity.setPhoto_id("");
            attributionEntity.setElement_info("");
            attributionEntity.setClick_id("");
            attributionEntity.setCreative_components_info("");
            // 记录归因对比成功标识
            attributionEntity.setCompareAttributionSuccess(Boolean.TRUE);
        } catch (Exception e) {
            log.error("[compareAttributionResult] compare toutiao attribution exception,toutiaoAttribution={},attribution={}", toutiaoAttributionResponse, attributionEntity, e);
        }
        return attributionEntity;
    }

    /**
     * 归因对比
     * 用设备已有的归因结果覆盖原归因结果,已有归因是CPA渠道时改为自然量
     *
     * @param attributionEntity 原归因数据
     * @param deviceactiveDTO   归因激活消息
     */
    public AttributionEntity compareCpaAttributionResult(AttributionEntity attributionEntity, DeviceactiveDTO deviceactiveDTO) {
        // A device with no earlier attribution keeps the attribution it was given.
        AttributionEntity userAttributionEntity = getUserAttributionByDeviceId(deviceactiveDTO);
        if (userAttributionEntity == null) {
            return attributionEntity;
        }
        // 如果存在的归因还是CPA渠道,则需要把归因结果设置为自然量的
        if (MediaCategory.CPA.getValue().equals(userAttributionEntity.getMediaCategory())) {
            attributionEntity.setClickTime("");
            attributionEntity.setClickTs(null);
            attributionEntity.setMedia(MediaEnum.ORGANIC.getCode());
            attributionEntity.setMediaCategory("");
            attributionEntity.setNetworkname(MediaEnum.ORGANIC.getCode());
            attributionEntity.setAccount_id("");
            attributionEntity.setTracker(getOrganicTrackerMd5(MediaEnum.ORGANIC.getCode()));
            attributionEntity.setTrackername("");
            attributionEntity.setCampaign_id("");
            attributionEntity.setCampaign_name("");
            attributionEntity.setAdgroup_id("");
            attributionEntity.setAdgroup_name("");
            attributionEntity.setCreative_id("");
            attributionEntity.setCreative_name("");
            attributionEntity.setCallback("");
            attributionEntity.setCallbackParam("");
            attributionEntity.setCsite("");
            attributionEntity.setSiteid("");
            attributionEntity.setConvert("");
            attributionEntity.setRequest_id("");
            attributionEntity.setMid1("");
            attributionEntity.setMid2("");
            attributionEntity.setMid3("");
            attributionEntity.setMid4("");
            attributionEntity.setMid5("");
            attributionEntity.setMid6("");
            attributionEntity.setTrack_id("");
            attributionEntity.setTrack_name("");
            attributionEntity.setClickLogId("");
            attributionEntity.setPhoto_id("");
            attributionEntity.setElement_info("");
            attributionEntity.setClick_id("");
            attributionEntity.setCreative_components_info("");
            attributionEntity.setAttributionDeviceInfo("");
        } else {
            // Otherwise every media field is copied from the earlier attribution, so the device
            // keeps its first attribution. attributionDeviceInfo is not copied in this branch.
            attributionEntity.setClickTime(userAttributionEntity.getClickTime());
            attributionEntity.setClickTs(userAttributionEntity.getClickTs());
            attributionEntity.setMedia(userAttributionEntity.getMedia());
            attributionEntity.setMediaCategory(userAttributionEntity.getMediaCategory());
            attributionEntity.setNetworkname(userAttributionEntity.getNetworkname());
            attributionEntity.setAccount_id(userAttributionEntity.getAccount_id());
            attributionEntity.setTracker(userAttributionEntity.getTracker());
            attributionEntity.setTrackername(userAttributionEntity.getTrackername());
            attributionEntity.setCampaign_id(userAttributionEntity.getCampaign_id());
            attributionEntity.setCampaign_name(userAttributionEntity.getCampaign_name());
            attributionEntity.setAdgroup_id(userAttributionEntity.getAdgroup_id());
            attributionEntity.setAdgroup_name(userAttributionEntity.getAdgroup_name());
            attributionEntity.setCreative_id(userAttributionEntity.getCreative_id());
            attributionEntity.setCreative_name(userAttributionEntity.getCreative_name());
            attributionEntity.setCallback(userAttributionEntity.getCallback());
            attributionEntity.setCallbackParam(userAttributionEntity.getCallbackParam());
            attributionEntity.setCsite(userAttributionEntity.getCsite());
            attributionEntity.setSiteid(userAttributionEntity.getSiteid());
            attributionEntity.setConvert(userAttributionEntity.getConvert());
            attributionEntity.setRequest_id(userAttributionEntity.getRequest_id());
            attributionEntity.setMid1(userAttributionEntity.getMid1());
            attributionEntity.setMid2(userAttributionEntity.getMid2());
            attributionEntity.setMid3(userAttributionEntity.getMid3());
            attributionEntity.setMid4(userAttributionEntity.getMid4());
            attributionEntity.setMid5(userAttributionEntity.getMid5());
            attributionEntity.setMid6(userAttributionEntity.getMid6());
            attributionEntity.setTrack_id(userAttributionEntity.getTrack_id());
            attributionEntity.setTrack_name(userAttributionEntity.getTrack_name());
            attributionEntity.setClickLogId(userAttributionEntity.getClickLogId());
            attributionEntity.setPhoto_id(userAttributionEntity.getPhoto_id());
            attributionEntity.setElement_info(userAttributionEntity.getElement_info());
            attributionEntity.setClick_id(userAttributionEntity.getClick_id());
            attributionEntity.setCreative_components_info(userAttributionEntity.getCreative_components_info());
        }
        return attributionEntity;
    }

    /**
     * Reinstall records go to the iOS reinstall collection of the given project.
     */
    public void saveReinstallInfo(String projectId, ReinstallEntity reinstallEntity) {
        dynamicMongoTemplate.save(projectId, reinstallEntity, MongoTableEnum.IOS_REINSTALL.getName());
    }

    /***
     * 查询之前的重装记录,用来判断当前激活是否是重装激活
     *
     * @param lastAttributionTs 重装时间下限(不含)
     * @param lastReinstallMax  重装时间上限(不含)
     */
    public ReinstallEntity getReinstallInfo(String projectId, String deviceId, String idfa, String caid1, String caid2, Integer lastAttributionTs, Integer lastReinstallMax) {
        List<Criteria> deviceOrCriteria = new ArrayList<>();
        // idfa is matched only when it has text and is not the all-zero form.
        if (StringUtils.hasText(idfa) && !"00000000-0000-0000-0000-000000000000".equals(idfa)) {
            deviceOrCriteria.add(Criteria.where("idfa").is(idfa));
        }
        if (StringUtils.hasText(caid1)) {
            deviceOrCriteria.add(Criteria.where("caid1").is(caid1));
        }
        if (StringUtils.hasText(caid2)) {
            deviceOrCriteria.add(Criteria.where("caid2").is(caid2));
        }
        // deviceId is always added, so the $or list is never empty even when idfa and both caids
        // are blank.
        deviceOrCriteria.add(Criteria.where("deviceId").is(deviceId));
        Sort lastReinstallSort = Sort.by(Sort.Direction.DESC, "reinstallTs");
        // Both bounds are exclusive. With the descending sort, findOne returns the latest
        // reinstall strictly between the two timestamps.
        Query mongoQuery = new Query(new Criteria().orOperator(deviceOrCriteria)
                .and("reinstallTs").gt(lastAttributionTs).lt(lastReinstallMax))
                .with(lastReinstallSort);
        return dynamicMongoTemplate.findOne(projectId, mongoQuery, ReinstallEntity.class, MongoTableEnum.IOS_REINSTALL.getName());
    }


    /**
     * 复合渠道称重分发
     * 原理是建立一个洗牌数组,将需要分发的A渠道填充到数组里面,A渠道数量越多,A渠道分发概率越大.
     * 数组大小为100
     * 例:数组中70个A,30个B.每轮100次分发中70次获得的是A
     */
    public String compositeChannelAttribution(String projectId, String channelId) {
        String result = MediaEnum.ORGANIC.getCode();

        //  获取分发比例
        Integer channelOrganicValue = getCompositeChannelValue(projectId, channelId);
        // With no configured ratio, every install stays organic.
        if (channelOrganicValue == null) {
            return result;
        }

        {
            // The shuffled list always has 100 slots. channelOrganicValue is how many of them are
            // "A", so a value of 70 gives 70 "A" and 30 "B" in random order.
            final int totalChannelSize = 100;
            String compositeLockKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.COMPOSITE_INDEX_LOCK, projectId, channelId);
            // 加锁
            final String newDeviceLockValue = Util.generateUUIDWithoutHyphen();
            // The lock is taken by popping a value from the lock key, waiting at most 3000 ms. A
            // null result means another caller holds it, and the install falls back to organic.
            String lockToken = this.cacheManager.popValue(compositeLockKey, 3000L);
            try {
                // 加锁失败的打印日志
                if (lockToken == null) {
                    log.warn("[compositeChannelAttribution]get distributed lock fail, projectId={}, channelId={}", projectId, channelId);
                    return result;
                }

                String compositeChannelKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.COMPOSITE_INDEX, projectId, channelId);
                String compositeChannelListKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.COMPOSITE_CHANNEL, projectId, channelId);

                // 获取当前Index
                String channelIndex = this.cacheManager.getString(compositeChannelKey);
                List<String> channelList = JsonUtil.jsonToObject(this.cacheManager.getString(compositeChannelListKey), new TypeReference<List<String>>() {
                });

                // 给Redis设置的Key是30天,所以如果list查询结果为null.我们认为要么就是第一次设置,要么就是Index到顶,或者是key失效.重新生成sortList即可
                if (!StringUtils.hasText(channelIndex) || CollectionUtils.isEmpty(channelList) || Integer.parseInt(channelIndex) == 0) {
                    List<String> organicSortList = new ArrayList<>(totalChannelSize);
                    for (int i = 0; i < totalChannelSize; i++) {
                        if (i < channelOrganicValue) {
                            organicSortList.add("A");
                        } else {
                            organicSortList.add("B");
                        }
                    }
                    Collections.shuffle(organicSortList);
                    channelList = organicSortList;
                    // The list and index both expire after 30 days, written in milliseconds:
                    // 30*24*60*60*1000.
                    this.cacheManager.setString(compositeChannelListKey, 30 * 24 * 60 * 60 * 1000L, JsonUtil.objectToJson(organicSortList));

                    // 无论是首次初始化,还是其中一方Key失效,都需要重置全部Key,不然会一直初始化数组
                    channelIndex = "0";
                }

                if (CollectionUtils.isEmpty(channelList)) {
                    log.warn("[compositeChannelAttribution]compute channel index fail, projectId={}, channelId={}", projectId, channelId);
                    return result;
                }
                int channelIndexInteger = Integer.parseInt(channelIndex);
                // "A" maps to union-channel organic and "B" to plain organic. Any other entry
                // leaves the organic default.
                if ("A".equals(channelList.get(channelIndexInteger))) {
                    result = MediaEnum.UNION_CHANNEL_ORGANIC.getCode();
                } else if ("B".equals(channelList.get(channelIndexInteger))) {
                    result = MediaEnum.ORGANIC.getCode();
                }
                channelIndexInteger++;
                // Example: after slot 99 the index becomes 100, which is stored as "0". The next
                // call then rebuilds the list.
                this.cacheManager.setString(compositeChannelKey, 30 * 24 * 60 * 60 * 1000L, channelIndexInteger >= totalChannelSize ? "0" : String.valueOf(channelIndexInteger));


            } catch (Exception e) {
                // Redis or JSON errors are logged and the install stays organic.
                log.error("[compositeChannelAttribution]distribute organic or channelOrganic error, projectId={}, channelId={}", projectId, channelId, e);
            } finally {
                // 释放锁
                if (lockToken != null) {
                    // Release pushes a fresh value back onto the lock key so the next caller can
                    // pop it. This happens only when this call actually obtained the lock.
                    this.cacheManager.pushValue(compositeLockKey, newDeviceLockValue);
                }
            }
        }

        return result;
    }
}
