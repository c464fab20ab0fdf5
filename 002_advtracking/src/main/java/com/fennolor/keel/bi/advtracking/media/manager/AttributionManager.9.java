package com.fennolor.keel.bi.advtracking.media.manager;
import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AsaClaimType;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AttributionTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.DeviceInfoEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaCategory;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.SpecialTrackMedia;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.PcAttributionEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ReinstallEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.UserAttributionEntity;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.model.AsaAttributionResponse;
import com.fennolor.keel.bi.advtracking.model.AsaIntegrationInfo;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.Util;

import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AttributionManager {
    private static final Logger log = LoggerFactory.getLogger(AttributionManager.class);

    @Autowired
    CacheManager cacheManager;
    @Autowired
    DynamicMongoTemplate dynamicMongoTemplate;
    /**
     * Map of project id to ASA settings, read by compareAsaAttributionResult; a project with no
     * entry skips ASA entirely.
     */
    final Map<String, AsaIntegrationInfo> projectAsaIntegrationMap = new HashMap<>();


    /**
     * 更新归因表中单个字段
     */
    public void updateAttributionField(AttributionEntity attributionEntity, String fieldName, Object fieldValue) {
        String projectId = attributionEntity.getPid();
        // Any platform code other than Android or Harmony, including null, writes to the iOS
        // table.
        MongoTableEnum mongoTable = MongoTableEnum.IOS_ATTRIBUTION;
        if (PlatformEnum.ANDROID.getCode().equals(attributionEntity.getPlatform())) {
            mongoTable = MongoTableEnum.ANDROID_ATTRIBUTION;
        } else if (PlatformEnum.HARMONY.getCode().equals(attributionEntity.getPlatform())) {
            mongoTable = MongoTableEnum.HARMONY_ATTRIBUTION;
        }
        Query query = Query.query(Criteria.where("_id").is(attributionEntity.getId()));
        Update update = Update.update(fieldName, fieldValue);

        // Only the first document with this _id is changed, and the cache refresh below uses the
        // caller's entity, so that entity should already carry the new field value.
        dynamicMongoTemplate.updateFirst(projectId, query, update, mongoTable.getName());
        updateAttributionInfo(projectId, attributionEntity, 604800000L);

    }

    /**
     * 批量更新归因表中的字段
     *
     * @param attributionEntity 归因实体
     * @param updateFields      需要更新的字段Map，key为字段名，value为字段值
     */
    public void updateAttributionFields(AttributionEntity attributionEntity, Map<String, Object> updateFields) {
        // A null or empty map makes no database write and leaves the cache untouched.
        if (updateFields == null || updateFields.isEmpty()) {
            return;
        }
        String projectId = attributionEntity.getPid();
        MongoTableEnum mongoTable = MongoTableEnum.IOS_ATTRIBUTION;
        if (PlatformEnum.ANDROID.getCode().equals(attributionEntity.getPlatform())) {
            mongoTable = MongoTableEnum.ANDROID_ATTRIBUTION;
        } else if (PlatformEnum.HARMONY.getCode().equals(attributionEntity.getPlatform())) {
            mongoTable = MongoTableEnum.HARMONY_ATTRIBUTION;
        }

        Query query = Query.query(Criteria.where("_id").is(attributionEntity.getId()));
        Update update = new Update();

        // 将所有字段添加到Update对象中
        for (Map.Entry<String, Object> entry : updateFields.entrySet()) {
            update.set(entry.getKey(), entry.getValue());
        }

        dynamicMongoTemplate.updateFirst(projectId, query, update, mongoTable.getName());
        updateAttributionInfo(projectId, attributionEntity, 604800000L);
    }

    /**
     * 批量更新PC归因表中的字段
     *
     * @param pcAttributionEntity PC归因实体
     * @param updateFields        需要更新的字段Map，key为字段名，value为字段值
     */
    public void updateAttributionFields(PcAttributionEntity pcAttributionEntity, Map<String, Object> updateFields) {
        if (updateFields == null || updateFields.isEmpty()) {
            return;
        }
        String projectId = pcAttributionEntity.getProjectId();
        Query query = Query.query(Criteria.where("_id").is(pcAttributionEntity.getId()));
        Update update = new Update();

        // 将所有字段添加到Update对象中
        for (Map.Entry<String, Object> entry : updateFields.entrySet()) {
            update.set(entry.getKey(), entry.getValue());
        }

        dynamicMongoTemplate.updateFirst(projectId, query, update, MongoTableEnum.PC_ATTRIBUTION.getName());
        updateAttributionInfo(projectId, pcAttributionEntity, 604800000L);
    }

    /**
     * 创建用户归因信息
     */
    public void updateUserAttribution(AttributionEntity deviceAttributionEntity, DeviceactiveDTO steplogreportDTO) {
        String projectId = steplogreportDTO.getProjectId();
        String userId = steplogreportDTO.getUserId();

        // Devices without a user id have no user mapping, so nothing is read or written.
        if (userId == null || userId.isEmpty()) {
            return;
        }

        boolean cacheAttribution = false;
        // 先从缓存读取
        String userAttributionRedisKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.ATTRIBUTION_USER, projectId, userId);
        String userAttributionInfo = cacheManager.getString(userAttributionRedisKey);
        UserAttributionEntity userAttributionEntity;
        // A cache hit skips the database read and, unless the mapping changes, skips the re-cache
        // below. A miss always re-caches whatever ends up stored.
        if (StringUtils.hasText(userAttributionInfo)) {
            userAttributionEntity = JsonUtil.jsonToObject(userAttributionInfo, UserAttributionEntity.class);

        } else {
            cacheAttribution = true;
            Query mongoQuery = new Query(Criteria.where("userid").is(userId));
            userAttributionEntity = dynamicMongoTemplate.findOne(projectId, mongoQuery, UserAttributionEntity.class, MongoTableEnum.USER_ATTRIBUTION.getName());
        }

        if (userAttributionEntity != null) {
            // The mapping is rewritten only when the user now points at a different device
            // attribution, so the latest active device wins.
            if (!deviceAttributionEntity.getId().equals(userAttributionEntity.getDeviceAttributionId())) {
                cacheAttribution = true;
                userAttributionEntity.setUserid(userId);
                userAttributionEntity.setDeviceAttributionId(deviceAttributionEntity.getId());
                dynamicMongoTemplate.save(projectId, userAttributionEntity, MongoTableEnum.USER_ATTRIBUTION.getName());
            }
        } else {
            userAttributionEntity = new UserAttributionEntity();
            userAttributionEntity.setUserid(userId);
            userAttributionEntity.setDeviceAttributionId(deviceAttributionEntity.getId());
            dynamicMongoTemplate.save(projectId, userAttributionEntity, MongoTableEnum.USER_ATTRIBUTION.getName());
        }

        if (cacheAttribution) {
            cacheManager.setString(userAttributionRedisKey, cacheManager.getRandomExpireTime(604800000L, TimeUnit.DAYS), JsonUtil.objectToJson(userAttributionEntity));
        }
    }

    /**
     * 根据用户id查询归因信息
     */
    public AttributionEntity getUserAttributionByDeviceId(DeviceactiveDTO deviceactiveDTO) {
        String projectId = deviceactiveDTO.getProjectId();
        String userId = deviceactiveDTO.getUserId();

        if (userId == null || userId.isEmpty()) {
            return null;
        }

        boolean cacheAttribution = false;
        // 先从缓存读取
        String userAttributionRedisKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.ATTRIBUTION_USER, projectId, userId);
        String userAttributionInfo = cacheManager.getString(userAttributionRedisKey);
        UserAttributionEntity userAttributionEntity;
        if (StringUtils.hasText(userAttributionInfo)) {
            userAttributionEntity = JsonUtil.jsonToObject(userAttributionInfo, UserAttributionEntity.class);
        } else {
            cacheAttribution = true;
            Query mongoQuery = new Query(Criteria.where("userid").is(userId));
            userAttributionEntity = dynamicMongoTemplate.findOne(projectId, mongoQuery, UserAttributionEntity.class, MongoTableEnum.USER_ATTRIBUTION.getName());
        }

        if (userAttributionEntity == null) {
            return null;
        }

        // The device attribution is looked up per app key, so the same user under another app key
        // misses this cache and falls back to the database.
        String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_ID, projectId, deviceactiveDTO.getAppKey(), userAttributionEntity.getDeviceAttributionId());
        String attributionInfo = cacheManager.getString(attributionRedisKey);
        AttributionEntity attributionEntity;
        if (StringUtils.hasText(attributionInfo)) {
            attributionEntity = JsonUtil.jsonToObject(attributionInfo, AttributionEntity.class);
        } else {
            cacheAttribution = true;
            // The platform from the log DTO is a string and is compared with the code's string
            // form. Unknown or null platforms read the Android table, unlike the update methods,
            // which default to iOS.
            MongoTableEnum mongoTable = MongoTableEnum.ANDROID_ATTRIBUTION;
            if (PlatformEnum.IOS.getCode().toString().equals(deviceactiveDTO.getPlatform())) {
                mongoTable = MongoTableEnum.IOS_ATTRIBUTION;
            } else if (PlatformEnum.HARMONY.getCode().toString().equals(deviceactiveDTO.getPlatform())) {
                mongoTable = MongoTableEnum.HARMONY_ATTRIBUTION;
            }
            attributionEntity = dynamicMongoTemplate.findById(projectId, userAttributionEntity.getDeviceAttributionId(), AttributionEntity.class, mongoTable.getName());
        }

        // The result is re-cached only if either lookup came from the database and an attribution
        // was found. A dangling mapping returns null without caching.
        if (cacheAttribution && attributionEntity != null) {
            cacheAttributionDeviceInfo(projectId, attributionEntity, 604800000L);
        }
        return attributionEntity;
    }

    /**
     * 获取Pc端媒体渠道md5
     */

    public String getPcMediaTrackerMd5(String networkName, String campaignId, String adGroupId, String creativeId) {
        // Null ids are treated as empty, so getOrganicTrackerMd5(code) gives the same hash as this
        // method with a network name of code and all ids null ("code---").
        String tracker = networkName + "-" + Optional.ofNullable(campaignId).orElse("") + "-" + Optional.ofNullable(adGroupId).orElse("") + "-" + Optional.ofNullable(creativeId).orElse("");
        return Util.md5(tracker);
    }

    /**
     * 获取自然量pc tracker
     */
    public String getOrganicTrackerMd5(String code) {
        String tracker = code + "-" + "-" + "-";
        return Util.md5(tracker);
    }

    /**
     * 处理移动端渠道id
     */
    public String getTrackerMd5ByIds(String networkName, String campaignId, String adgroupId, String creativeId) {
        // Null arguments are concatenated as the text "null", which hashes differently from an
        // empty string.
        String tracker = networkName + "-" + campaignId + "-" + adgroupId + "-" + creativeId;
        return Util.md5(tracker);
    }

    /**
     * 处理移动端渠道名
     */
    public String getMobileMediaTrackerMd5(Long trackId, String networkName, String campaignId, String campaignName, String adgroupId, String adgroupName, String creativeId, String creativeName) {
        // 特殊渠道处理，特殊处理为：无论名字ID是否为空都以ID为准
        SpecialTrackMedia specialTrackMedia = SpecialTrackMedia.fromValue(networkName);
        // Special media always hash by ids plus trackId, even when the ids are empty. Null parts
        // become the text "null", so null and empty give different trackers.
        if (specialTrackMedia != null) {
            String tracker = networkName + "-" + trackId + "-" + campaignId + "-" + adgroupId + "-" + creativeId;
            return Util.md5(tracker);
        }

        String tracker;
        // Ids take priority over names; names are used only when every id is empty. With neither,
        // the key falls back to networkName and trackId, leaving trailing empty slots.
        if (StringUtils.hasText(campaignId) || StringUtils.hasText(adgroupId) || StringUtils.hasText(creativeId)) {
            tracker = networkName + "-" + campaignId + "-" + adgroupId + "-" + creativeId;

        } else {
            if (StringUtils.hasText(campaignName) || StringUtils.hasText(adgroupName) || StringUtils.hasText(creativeName)) {
                tracker = networkName + "-" + campaignName + "-" + adgroupName + "-" + creativeName;
            } else {
                tracker = networkName + "-" + trackId + "-" + "-";
            }
        }
        return Util.md5(tracker);
    }

    /**
     * 以asa归因结果为准
     *
     * @param attributionEntity  当前归因实体
     * @param attributionType    归因类型
     * @param deviceactiveDTO    设备激活数据
     * @param lastAttributionTs  上次归因时间
     * @return 最终归因实体
     */
    public AttributionEntity compareAsaAttributionResult(AttributionEntity attributionEntity,
                                                         AttributionTypeEnum attributionType,
                                                         DeviceactiveDTO deviceactiveDTO,
                                                         Integer lastAttributionTs) {
        AsaIntegrationInfo asaIntegrationInfo = projectAsaIntegrationMap.get(deviceactiveDTO.getProjectId());

        // Projects with no entry in projectAsaIntegrationMap, or with integration turned off, keep
        // the current result without any network call.
        if (asaIntegrationInfo == null || !asaIntegrationInfo.getAsaIntegration()) {
            return attributionEntity;
        }

        // Re-attribution and retargeting go to ASA only when a reinstall is found between the last
        // attribution and the reinstall window before receive time. Otherwise the current result
        // stands.
        if (AttributionTypeEnum.RE_ATTRIBUTION.equals(attributionType) || AttributionTypeEnum.RETARGETING.equals(attributionType)) {
            // Receive time is in seconds, so a non-numeric value throws here before any request is
            // made.
            int lastReinstallMax = Integer.parseInt(deviceactiveDTO.getReceiveTime()) - asaIntegrationInfo.getAsaIntegrationReInstallWindow();
            ReinstallEntity reinstallEntity = getReinstallInfo(deviceactiveDTO.getProjectId(),
                    deviceactiveDTO.getDeviceId(),
                    deviceactiveDTO.getIdfa(),
                    deviceactiveDTO.getCaid1(),
                    deviceactiveDTO.getCaid2(),
                    lastAttributionTs, lastReinstallMax);
            if (reinstallEntity == null) {
                return attributionEntity;
            }
        }

        boolean needRetry = Boolean.TRUE;
        int retryTimes = asaIntegrationInfo.getRetryTimes();

        AsaAttributionResponse asaAttributionResponse = null;

        // Each pass makes one request. A null body or a null attribution flag jumps to the loop
        // condition, so it counts as a failed attempt just like an exception.
        do {
            try {
                String response = HttpUtil.postText(asaIntegrationInfo.getAttributionGetUrl(),
                        deviceactiveDTO.getAsatoken(), null);
                asaAttributionResponse = JsonUtil.jsonToObject(response, AsaAttributionResponse.class);
                if (null == asaAttributionResponse || null == asaAttributionResponse.getAttribution()) {
                    continue;
                }
                needRetry = Boolean.FALSE;
            } catch (Exception e) {
                log.error("[compareAsaAttributionResult] get asa attribution exception,attribution={},deviceactive={}",
                        attributionEntity, deviceactiveDTO, e);
            }
        } while (needRetry && (--retryTimes > 0));

        // After the loop this holds the last parsed response. If every attempt failed, the entity
        // is returned unchanged and only the failure is logged.
        if (null != asaAttributionResponse && null != asaAttributionResponse.getAttribution()) {
            log.info("[compareAsaAttributionResult] get asa attribution success,asaAttribution={},attribution={}",
                    asaAttributionResponse, attributionEntity);
            // Only a positive attribution with the CLICK claim type can take over the result.
            // Other claim types are logged on success but never applied.
            if (Boolean.TRUE.equals(asaAttributionResponse.getAttribution()) &&
                    AsaClaimType.CLICK.getValue().equals(asaAttributionResponse.getClaimType())) {

                try {
                    int eventTimestamp = Integer.parseInt(deviceactiveDTO.getReceiveTime());
                    int asaClickTs;
                    // 优先使用返回的时间，没有返回时间时使用窗口进行计算
                    if (StringUtils.hasText(asaAttributionResponse.getClickDate())) {
                        asaClickTs = (int) (DateUtil.parseDateTimeToTimestampMillis(
                                asaAttributionResponse.getClickDate(), DateUtil.DTF_DATETIME_UTC, ZoneOffset.UTC) / 1000);
                    } else {
                        asaClickTs = eventTimestamp - asaIntegrationInfo.getAsaIntegrationClickWindow();
                    }

                    // ASA replaces the current result only when the device is organic or ASA's
                    // click is later than the current click, so the most recent click wins; an
                    // equal timestamp keeps the current media.
                    if (MediaEnum.ORGANIC.getCode().equals(attributionEntity.getMedia()) ||
                            attributionEntity.getClickTs() < asaClickTs) {
                        // Missing ids become empty strings rather than "null", so the tracker hash
                        // built below stays stable for absent values.
                        String campaignId = "";
                        if (asaAttributionResponse.getCampaignId() != null) {
                            campaignId = asaAttributionResponse.getCampaignId().toString();
                        }
                        String adGroupId = "";
                        if (asaAttributionResponse.getAdGroupId() != null) {
                            adGroupId = asaAttributionResponse.getAdGroupId().toString();
                        }
                        String keywordId = "";
                        if (asaAttributionResponse.getKeywordId() != null) {
                            keywordId = asaAttributionResponse.getKeywordId().toString();
                        }

                        String accountId = "";
                        if (asaAttributionResponse.getOrgId() != null) {
                            accountId = asaAttributionResponse.getOrgId().toString();
                        }

                        // Every field from the previous media is cleared, so no callback, click id
                        // or mid value from another channel survives the switch to ASA.
                        attributionEntity.setClickTime(DateUtil.zoneFormat(asaClickTs, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
                        attributionEntity.setClickTs(asaClickTs);
                        attributionEntity.setMedia(MediaEnum.ASA.getCode());
                        attributionEntity.setMediaCategory(MediaCategory.PRECISION_MARKETING.getValue());
                        attributionEntity.setNetworkname(MediaEnum.ASA.getDesc());
                        attributionEntity.setAccount_id(accountId);
                        attributionEntity.setCampaign_id(campaignId);
                        attributionEntity.setCampaign_name("");
                        attributionEntity.setAdgroup_id(adGroupId);
                        attributionEntity.setAdgroup_name("");
                        // The ASA keyword id takes the creative slot in the tracker and is also
                        // kept separately as keywordId.
                        attributionEntity.setCreative_id(keywordId);
                        attributionEntity.setCreative_name("");
                        attributionEntity.setTracker(getTrackerMd5ByIds(MediaEnum.ASA.getDesc(), campaignId, adGroupId, keywordId));
                        attributionEntity.setTrackername("");
                        attributionEntity.setCallback("");
                        attributionEntity.setCallbackParam("");
                        attributionEntity.setCsite("");
                        attributionEntity.setRequest_id("");
                        attributionEntity.setMid1("");
                        attributionEntity.setMid2("");
                        attributionEntity.setMid3("");
                        attributionEntity.setMid4("");
                        attributionEntity.setMid5("");
                        attributionEntity.setMid6("");
                        attributionEntity.setTrack_id("");
                        attributionEntity.setTrack_name("");
                        attributionEntity.setAttributionDeviceInfo(DeviceInfoEnum.ASATOKEN.getField());
                        attributionEntity.setPhoto_id("");
                        attributionEntity.setElement_info("");
                        attributionEntity.setClick_id("");
                        attributionEntity.setCreative_components_info("");

                        attributionEntity.setOrgId(accountId);
                        attributionEntity.setKeywordId(keywordId);
                        attributionEntity.setConversionType(asaAttributionResponse.getConversionType());
                    }
                } catch (Exception e) {
                    log.error("[compareAsaAttributionResult] compare asa attribution exception,asaAttribution={},attribution={}",
                            asaAttributionResponse, attributionEntity, e);
                }
            }
        } else {
            log.error("[compareAsaAttributionResult] get asa attribution failed,attribution={},deviceactive={}",
                    attributionEntity, deviceactiveDTO);
        }

        return attributionEntity;
    }

}
