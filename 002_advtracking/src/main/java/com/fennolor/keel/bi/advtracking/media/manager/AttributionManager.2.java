package com.fennolor.keel.bi.advtracking.media.manager;
import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AttributionTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.PcAttributionEntity;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.model.ProjectChannel;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AttributionManager {

    private static final Logger log = LoggerFactory.getLogger(AttributionManager.class);

    @Autowired
    CacheManager cacheManager;

    @Autowired
    DynamicMongoTemplate dynamicMongoTemplate;

    /*
      1,查询设备信息，手机先查 imei，若无再查 oaid，若无再查 androidId，  iOS  先查idfa，若无查 caid1，若无再查caid2 , 精准匹配设备号
      2, 若无相关信息，查询deviceId 避免易变设备号上报导致多归因
      3, 根据 attributionId 查询归因信息
      4，从 mongo 获取归因信息后，更新redis
     */
    public AttributionEntity getAttributionInfo(String projectId, String appKey, String platform, String deviceId,
                                                String imei, String oaid, String androidId, String idfa, String caid1, String caid2) {
        // Each later device id is tried only while attributionId is still empty, but its mongo
        // criterion is added only when that id has text; ids after a cache hit add no criteria.
        String attributionId = null;
        // Any platform code other than iOS or Harmony reads the Android table; for an unknown
        // platform only deviceId is queried.
        MongoTableEnum mongoTableEnum = MongoTableEnum.ANDROID_ATTRIBUTION;
        List<Criteria> deviceOrCriteria = new ArrayList<>();
        if (PlatformEnum.ANDROID.getCode().toString().equals(platform)) {
            if (StringUtils.hasText(imei)) {
                String imeiRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                        CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, imei);
                attributionId = cacheManager.getString(imeiRedisKey);
                deviceOrCriteria.add(Criteria.where("imei").is(imei));
            }
            // An all-zero oaid is skipped, so devices that report the zero placeholder are not
            // merged under one cache key.
            if (!StringUtils.hasText(attributionId) && StringUtils.hasText(oaid) && !"00000000-0000-0000-0000-000000000000".equals(oaid)) {
                String oaidRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                        CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, oaid);
                attributionId = cacheManager.getString(oaidRedisKey);
                deviceOrCriteria.add(Criteria.where("oaid").is(oaid));
            }
            // An all-zero androidId is skipped for the same reason as the zero oaid.
            if (!StringUtils.hasText(attributionId) && StringUtils.hasText(androidId) && !"0000000000000000".equals(androidId)) {
                String androidIdRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                        CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, androidId);
                attributionId = cacheManager.getString(androidIdRedisKey);
                deviceOrCriteria.add(Criteria.where("androidid").is(androidId));
            }
        } else if (PlatformEnum.IOS.getCode().toString().equals(platform)) {
            mongoTableEnum = MongoTableEnum.IOS_ATTRIBUTION;
            // An all-zero idfa is skipped, as with oaid on Android.
            if (StringUtils.hasText(idfa) && !"00000000-0000-0000-0000-000000000000".equals(idfa)) {
                String idfaRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                        CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, idfa);
                attributionId = cacheManager.getString(idfaRedisKey);
                deviceOrCriteria.add(Criteria.where("idfa").is(idfa));
            }
            if (!StringUtils.hasText(attributionId) && StringUtils.hasText(caid1)) {
                String caid1RedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                        CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, caid1);
                attributionId = cacheManager.getString(caid1RedisKey);
                deviceOrCriteria.add(Criteria.where("caid1").is(caid1));
            }
            if (!StringUtils.hasText(attributionId) && StringUtils.hasText(caid2)) {
                String caid2RedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                        CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, caid2);
                attributionId = cacheManager.getString(caid2RedisKey);
                deviceOrCriteria.add(Criteria.where("caid2").is(caid2));
            }
        } else if (PlatformEnum.HARMONY.getCode().toString().equals(platform)) {
            mongoTableEnum = MongoTableEnum.HARMONY_ATTRIBUTION;
            // 鸿蒙设备同样按 oaid 查询
            if (StringUtils.hasText(oaid) && !"00000000-0000-0000-0000-000000000000".equals(oaid)) {
                String oaidRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                        CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, oaid);
                attributionId = cacheManager.getString(oaidRedisKey);
                deviceOrCriteria.add(Criteria.where("oaid").is(oaid));
            }
        }
        // 前面的设备号都查不到时，才兜底用 deviceId 查询一次，避免易变的上报 deviceId 导致多归因
        if (!StringUtils.hasText(attributionId)) {
            String deviceIdRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                    CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, deviceId);
            attributionId = cacheManager.getString(deviceIdRedisKey);
            deviceOrCriteria.add(Criteria.where("deviceId").is(deviceId));
        }
        // 缓存中找不到 attributionId 时，按设备号查询 mongo 中最近一次登录的归因记录
        boolean cacheAttribution = false;
        AttributionEntity attributionEntity;
        //定义 redis  ttl
        final Long ttlMills = 7 * 24 * 60 * 60 * 1000L;
        // A cached attribution id is resolved through a second key keyed by the id itself; the
        // mongo lookup by id runs only when that second key has expired.
        if (StringUtils.hasText(attributionId)) {
            String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                    CacheKey.RedisKeyPrefix.ATTRIBUTION_ID, projectId, appKey, attributionId);
            String attributionInfo = cacheManager.getString(attributionRedisKey);
            if (StringUtils.hasText(attributionInfo)) {
                attributionEntity = JsonUtil.jsonToObject(attributionInfo, AttributionEntity.class);
            } else {
                cacheAttribution = true;
                attributionEntity = dynamicMongoTemplate.findById(projectId, attributionId, AttributionEntity.class, mongoTableEnum.getName());
            }
        } else {
            // With no cached id, all device criteria collected above are OR-ed and the record with
            // the largest lastLoginTs wins, so a device seen under several ids resolves to its
            // most recent login.
            cacheAttribution = true;
            Sort attributionSort = Sort.by(Sort.Direction.DESC, "lastLoginTs");
            // deviceOrCriteria is never empty here: the deviceId criterion is always added when no
            // id was found in cache.
            Query attributionQuery = new Query(new Criteria().orOperator(deviceOrCriteria)).with(attributionSort);
            attributionEntity = dynamicMongoTemplate.findOne(projectId, attributionQuery, AttributionEntity.class, mongoTableEnum.getName());
        }
        // A mongo miss caches nothing, so the next call for the same device queries mongo again.
        if (cacheAttribution && null != attributionEntity) {
            cacheAttributionDeviceInfo(projectId, attributionEntity, ttlMills);
        }
        return attributionEntity;
    }

    /**
     * PC attribution is keyed by deviceId alone and stored whole under the ATTRIBUTION key, with
     * no separate id indirection.
     */
    public PcAttributionEntity getPcAttributionInfo(String projectId, String appKey, String deviceId) {
        String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, deviceId);
        String attributionInfo = cacheManager.getString(attributionRedisKey);
        PcAttributionEntity pcAttributionEntity;
        if (!StringUtils.hasText(attributionInfo)) {
            final Query attributionQuery = new Query(Criteria.where("deviceId").is(deviceId));
            pcAttributionEntity = dynamicMongoTemplate.findOne(projectId, attributionQuery, PcAttributionEntity.class,
                    MongoTableEnum.PC_ATTRIBUTION.getName());
            if (pcAttributionEntity != null) {
                // 604800000 is 7 days in milliseconds; getRandomExpireTime is given this with
                // TimeUnit.DAYS.
                cacheManager.setString(attributionRedisKey, cacheManager.getRandomExpireTime(604800000L, TimeUnit.DAYS),
                        JsonUtil.objectToJson(pcAttributionEntity));
            }
        } else {
            pcAttributionEntity = JsonUtil.jsonToObject(attributionInfo, PcAttributionEntity.class);
        }
        return pcAttributionEntity;
    }

    /**
     * A missing PC record counts as a first install; an existing one is re-attributed once outside
     * the install window, otherwise it is a reinstall.
     */
    public AttributionTypeEnum checkAttributionInfo(PcAttributionEntity pcAttributionEntity, ZlinappeventDTO zlEventDto) {
        if (pcAttributionEntity == null) {
            return AttributionTypeEnum.ATTRIBUTION_INSTALL;
        }
        Integer appInstallWindow = getAppInstallWindow(zlEventDto.getProjectId(), zlEventDto.getAdAppid());
        // eventTime is parsed as whole seconds; a non-numeric or empty value throws
        // NumberFormatException.
        boolean needReAttribution = needReAttribution(appInstallWindow, pcAttributionEntity.getInstallTs(), Integer.parseInt(zlEventDto.getEventTime()));
        return needReAttribution ? AttributionTypeEnum.RE_ATTRIBUTION : AttributionTypeEnum.RE_INSTALL;
    }

    /**
     * 根据日活上报和查询到的归因信息判断归因类型
     * 1,查询得到的归因信息为空，视为新设备归因
     * 2，有最近一次登录时间时，按登录时间判断是否重新归因，否则按再营销窗口判断
     * 3，没有登录时间时，按激活时间判断是否重新归因，否则按激活渠道与新渠道是否不同判断
     */
    public AttributionTypeEnum checkAttributionInfo(AttributionEntity attribution, DeviceactiveDTO deviceactiveDTO, String biChannel, Boolean isUnionChannel) {
        if (attribution == null) {
            return AttributionTypeEnum.ATTRIBUTION_NEW_DEVICE;
        }
        //不同的渠道号上报激活归因的激活窗口时间不一样，分开处理
        ProjectChannel projectChannel = getUnionChannel(deviceactiveDTO.getProjectId(), biChannel);
        // Union channels take their install window from the channel config; projectChannel is used
        // only on that branch.
        Integer appInstallWindow = isUnionChannel ? projectChannel.getInstallWindow() : getAppInstallWindow(deviceactiveDTO.getProjectId(), deviceactiveDTO.getAppKey());
        // A positive lastLoginTs takes priority over installTs as the reference time, since it
        // reflects the latest activity.
        if (attribution.getLastLoginTs() != null && attribution.getLastLoginTs() > 0) {
            boolean needReAttribution = needReAttribution(appInstallWindow, attribution.getLastLoginTs(), Integer.parseInt(deviceactiveDTO.getReceiveTime()));
            if (needReAttribution) {
                // Seconds since the last login, e.g. receiveTime 1000000 and lastLoginTs 400000
                // give 600000.
                attribution.setReAttributionLostSeconds(Integer.parseInt(deviceactiveDTO.getReceiveTime()) - attribution.getLastLoginTs());
            }
            log.info("check newDevice attribution info," +
                            "reAttribution={},deviceId={},projectId={},appKey={},lastLoginTs={},receiveTime={},diff={}，attributionInfo={}",
                    needReAttribution, deviceactiveDTO.getDeviceId(), deviceactiveDTO.getProjectId(),
                    deviceactiveDTO.getAppKey(), attribution.getLastLoginTs(), deviceactiveDTO.getReceiveTime(),
                    Integer.parseInt(deviceactiveDTO.getReceiveTime()) - attribution.getLastLoginTs(), attribution);
            if (needReAttribution) {
                //按项目配置决定重新归因是否带条件上报
                return reAttributionConditionedProject(deviceactiveDTO.getProjectId()) ? AttributionTypeEnum.RE_ATTRIBUTION_CONDITIONED_UPLOAD : AttributionTypeEnum.RE_ATTRIBUTION;
            }
            // Inside the install window, a device is retargeted only when retargeting is open for
            // the app and the login gap exceeds its retargeting window.
            boolean isRetargetingOpen = isAppRetargetingOpen(deviceactiveDTO.getAppKey());
            if (!isRetargetingOpen) {
                return AttributionTypeEnum.NONE;
            }
            Integer retargetingWindow = getAppRetargetingWindow(deviceactiveDTO.getAppKey());
            // The gap must be strictly greater than retargetingWindow; an equal gap yields NONE.
            return Integer.parseInt(deviceactiveDTO.getReceiveTime()) - attribution.getLastLoginTs() > retargetingWindow ?
                    AttributionTypeEnum.RETARGETING : AttributionTypeEnum.NONE;
        }
        // Without a login time the install time is the reference; installTs must be non-null here
        // or unboxing throws.
        boolean needReAttribution = needReAttribution(appInstallWindow, attribution.getInstallTs(), Integer.parseInt(deviceactiveDTO.getReceiveTime()));
        log.info("check install attribution info," +
                        "reAttribution={},deviceId={},projectId={},appKey={},lastLoginTs={},receiveTime={},diff={}，attributionInfo={}",
                needReAttribution, deviceactiveDTO.getDeviceId(), deviceactiveDTO.getProjectId(),
                deviceactiveDTO.getAppKey(), attribution.getLastLoginTs(), deviceactiveDTO.getReceiveTime(),
                Integer.parseInt(deviceactiveDTO.getReceiveTime()) - attribution.getInstallTs(), attribution);
        if (needReAttribution) {
            //记录距激活时间的间隔秒数
            attribution.setReAttributionLostSeconds(Integer.parseInt(deviceactiveDTO.getReceiveTime()) - attribution.getInstallTs());
            return reAttributionConditionedProject(deviceactiveDTO.getProjectId()) ? AttributionTypeEnum.RE_ATTRIBUTION_CONDITIONED_UPLOAD : AttributionTypeEnum.RE_ATTRIBUTION;
        }
        // A known device inside the window counts as a new device only when its channel differs
        // from the reporting one; otherwise only the install is uploaded.
        return differentChannelActiveAndNew(deviceactiveDTO.getProjectId(), attribution.getBiChannel(), biChannel) ?
                AttributionTypeEnum.ATTRIBUTION_NEW_DEVICE :
                AttributionTypeEnum.UPLOAD_INSTALL_ONLY;
    }

    /**
     * 判断激活时间与事件时间是否相差不到一天
     *
     * @param installTs 激活时间（秒）
     * @param eventTs   事件时间（秒）
     * @return 相差不到一天时为 true
     */
    public boolean doubleCheckAttributionInfo(Integer installTs, Integer eventTs) {
        // 86400 seconds is one day; the absolute difference makes the order of the two times
        // irrelevant, e.g. 1000 and 87399 differ by 86399 and pass.
        return Math.abs(installTs - eventTs) < 60 * 60 * 24;
    }

}
