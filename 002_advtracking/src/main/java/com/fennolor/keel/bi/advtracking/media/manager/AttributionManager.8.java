package com.fennolor.keel.bi.advtracking.media.manager;
import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AttributionTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.DeviceInfoEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.TrackType;
import com.fennolor.keel.bi.advtracking.db.accessor.TrackInfoAccessor;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionCacheEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ClickEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.PcAttributionEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.PcClickEntity;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.model.TrackInfo;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.IpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
    
    @Autowired
    TrackInfoAccessor trackInfoAccessor;

    @Autowired
    BiLogManager biLogManager;

    /**
     * pc重定向归因
     *
     * @param pcAttributionEntity pc端归因结果
     * @param zlEventDto          激活事件
     */
    public PcAttributionEntity pcRetargeting(PcAttributionEntity pcAttributionEntity,
                                             ZlinappeventDTO zlEventDto, AttributionTypeEnum attributionType) {

        PcAttributionEntity pcRetargetingEntity = new PcAttributionEntity();
        // receiveTime and eventTime are parsed as int seconds; a missing or non-numeric value
        // throws before the lock is taken, so no lock is left held.
        int receiveTime = Integer.parseInt(zlEventDto.getReceiveTime());
        //距离上次登录的秒数
        Integer retargetingSeconds = receiveTime - pcAttributionEntity.getLastLoginTs();

        //设置重归因安装时间为本次receivetime
        pcRetargetingEntity.setInstallTime(DateUtil.zoneFormat(receiveTime, zlEventDto.getDTimezone(), DateUtil.DTF_DATETIME));
        pcRetargetingEntity.setInstallTs(receiveTime);
        pcRetargetingEntity.setProjectId(zlEventDto.getProjectId());
        pcRetargetingEntity.setPlatform(PlatformEnum.PC.getCode());
        pcRetargetingEntity.setChannel(zlEventDto.getChannel());
        pcRetargetingEntity.setSubChan(zlEventDto.getSubChan());
        pcRetargetingEntity.setDeviceId(zlEventDto.getDeviceId());
        pcRetargetingEntity.setClidMd5(zlEventDto.getPcAdid());
        pcRetargetingEntity.setDeviceTimezone(zlEventDto.getDTimezone());
        pcRetargetingEntity.setOsVersion(zlEventDto.getDeviceSystem());
        pcRetargetingEntity.setDeviceType(zlEventDto.getDeviceModel());
        pcRetargetingEntity.setIp(zlEventDto.getClientIp());
        pcRetargetingEntity.setCountry(IpUtil.getCountryCodeByIp(zlEventDto.getClientIp()));
        pcRetargetingEntity.setUa(zlEventDto.getUa());
        pcRetargetingEntity.setAppKey(zlEventDto.getAdAppid());
        pcRetargetingEntity.setAttributionDeviceInfo(DeviceInfoEnum.CLIDMD5.getField());
        pcRetargetingEntity.setAttributionType(attributionType.getCode());
        pcRetargetingEntity.setBiChannel(Util.getBiChannel(zlEventDto.getPlatform(), zlEventDto.getChannel(), zlEventDto.getSubChan()));
        pcRetargetingEntity.setReAttributionUpload(Boolean.FALSE);
        // Seconds since the previous login, e.g. receiveTime 1000500 minus lastLoginTs 1000000
        // gives 500. This fails with a NullPointerException if lastLoginTs is null.
        pcRetargetingEntity.setReAttributionLostSeconds(retargetingSeconds);
        // The lock key is scoped to project, app key and device, so two retargeting runs for the
        // same device and app cannot overlap; a second caller that fails to get the lock gets null
        // back and must treat that as "not processed".
        String attributionLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_LOCK,
                zlEventDto.getProjectId(), zlEventDto.getAdAppid(), zlEventDto.getDeviceId());
        String attributionLockValue = Util.generateUUIDWithoutHyphen();
        Boolean lockSuccess = cacheManager.tryGetDistributedLock(attributionLockKey, attributionLockValue);
        if (!lockSuccess) {
            return null;
        }

        // Everything from here on runs under the lock, and the finally block releases it using the
        // same random value it was acquired with, so only this call's own lock is released. Any
        // checked failure is rethrown unchecked after the release.
        try {
            PcClickEntity pcClickEntity = null;
            boolean hasClickEvent = Boolean.FALSE;
            if (StringUtils.hasText(zlEventDto.getPcAdid())) {
                // A click only counts if its clickTs is strictly before the event time; a click at
                // the same second as the event is not matched. No sort is applied, so when several
                // clicks match, which one comes back is up to the database.
                Query pcClickQuery = new Query(Criteria.where("clidMd5").is(zlEventDto.getPcAdid())
                        .and("clickTs").lt(Integer.valueOf(zlEventDto.getEventTime())));
                pcClickEntity = dynamicMongoTemplate.findOne(zlEventDto.getProjectId(), pcClickQuery, PcClickEntity.class, MongoTableEnum.PC_CLICK.getName());
                //获取有效地点击事件
                hasClickEvent = pcClickEntity != null && validClick(zlEventDto.getProjectId(), zlEventDto.getAdAppid(),
                        pcClickEntity.getMedia(), pcClickEntity.getClickTs(), Integer.parseInt(zlEventDto.getEventTime()));
            }

            if (!hasClickEvent) {
                //自然量
                pcRetargetingEntity.setMedia(MediaEnum.ORGANIC.getCode());
                pcRetargetingEntity.setMediaName(MediaEnum.ORGANIC.getCode());
                // For organic traffic the tracker is derived from the media name of the earlier
                // attribution, not from this event.
                pcRetargetingEntity.setTracker(getOrganicTrackerMd5(pcAttributionEntity.getMediaName()));
            } else {
                //渠道信息取点击信息
                pcRetargetingEntity.setMedia(pcClickEntity.getMedia());
                pcRetargetingEntity.setMediaName(pcClickEntity.getMediaName());
                pcRetargetingEntity.setClickTime(pcClickEntity.getClickTime());
                pcRetargetingEntity.setClickTs(pcClickEntity.getClickTs());
                pcRetargetingEntity.setClickId(pcClickEntity.getClickId());
                pcRetargetingEntity.setPromotionUrl(pcClickEntity.getPromotionUrl());
                pcRetargetingEntity.setExtra(pcClickEntity.getExtra());
                // clickLogId takes priority over logId; if both are null the field is left unset.
                if (pcClickEntity.getClickLogId() != null) {
                    pcRetargetingEntity.setClickLogId(pcClickEntity.getClickLogId().toString());
                } else if (pcClickEntity.getLogId() != null) {
                    pcRetargetingEntity.setClickLogId(pcClickEntity.getLogId().toString());
                }
                //trackId和相关字段信息
                pcRetargetingEntity.setAttributionDeviceInfo(DeviceInfoEnum.CLIDMD5.getField());
                // This default tracker uses only the media name and is overwritten below when the
                // click carries a track id that resolves to track info.
                pcRetargetingEntity.setTracker(getPcMediaTrackerMd5(pcRetargetingEntity.getMediaName(), "", "", ""));
                if (pcClickEntity.getTrack_id() != null) {
                    TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(pcClickEntity.getTrack_id());
                    if (trackInfo != null) {
                        // When the click has ts, it replaces clickTs/clickTime, and clickTime is
                        // formatted in the default timezone rather than the device timezone used
                        // for installTime.
                        if (pcClickEntity.getTs() != null) {
                            pcRetargetingEntity.setClickTime(DateUtil.zoneFormat(pcClickEntity.getTs().intValue(),
                                    Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
                            pcRetargetingEntity.setClickTs(pcClickEntity.getTs());
                        }
                        pcRetargetingEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
                        pcRetargetingEntity.setNetworkname(pcClickEntity.getNetworkname());
                        pcRetargetingEntity.setAccount_id(pcClickEntity.getAccount_id());
                        pcRetargetingEntity.setTracker(getPcMediaTrackerMd5(
                                pcRetargetingEntity.getMediaName(),
                                pcClickEntity.getCampaign_id(),
                                pcClickEntity.getAdgroup_id(),
                                pcClickEntity.getCreative_id()));
                        // trackername is "name:id"; a null track name shows up as the text "null".
                        pcRetargetingEntity.setTrackername(pcClickEntity.getTrack_name() +
                                ":" + pcClickEntity.getTrack_id());
                        pcRetargetingEntity.setCampaign_id(pcClickEntity.getCampaign_id());
                        pcRetargetingEntity.setAdgroup_id(pcClickEntity.getAdgroup_id());
                        pcRetargetingEntity.setCreative_id(pcClickEntity.getCreative_id());
                        pcRetargetingEntity.setCallback(pcClickEntity.getCallback());
                        pcRetargetingEntity.setTrack_id(pcClickEntity.getTrack_id().toString());
                        pcRetargetingEntity.setTrack_name(pcClickEntity.getTrack_name());
                    }
                }
            }
            log.info("[pcRetargeting] pc retargeting success,projectId={},deviceId={},retargetingInfo={},attributionInfo={}",
                    zlEventDto.getProjectId(),
                    zlEventDto.getDeviceId(),
                    pcRetargetingEntity,
                    pcAttributionEntity);
            // The BI log is written before the lock is released, so a failure while writing it
            // surfaces as a RuntimeException and no entity is returned.
            biLogManager.writeBiLogAdretargeting(pcRetargetingEntity, zlEventDto);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cacheManager.releaseDistributedLock(attributionLockKey, attributionLockValue);
        }
        return pcRetargetingEntity;
    }

    /**
     * 将归因结果按照各个设备标识缓存到redis中，以便于归因点击设备信息和激活设备信息交叉匹配
     *
     * @param attributionEntity 归因结果
     * @param expireTimeMillis  过期时间
     */
    public void cacheAttributionDeviceInfo(String projectId, AttributionEntity attributionEntity, Long expireTimeMillis) {
        // Every device identifier maps to the attribution id, and a separate ATTRIBUTION_ID key
        // holds the full cached entity as JSON. A lookup by any identifier therefore takes two
        // reads: identifier to id, then id to entity.
        String attributionId = attributionEntity.getId();
        Map<String, String> deviceId2Attribution = new HashMap<>();
        if (PlatformEnum.ANDROID.getCode().equals(attributionEntity.getPlatform())) {
            if (StringUtils.hasText(attributionEntity.getImei())) {
                String imeiRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION,
                        projectId, attributionEntity.getAppKey(), attributionEntity.getImei());
                deviceId2Attribution.put(imeiRedisKey, attributionId);
            }
            // All-zero OAID/IDFA/AndroidId values are skipped; if they were cached, unrelated
            // devices sharing the zero value would all resolve to this attribution.
            if (StringUtils.hasText(attributionEntity.getOaid())
                    && !"00000000-0000-0000-0000-000000000000".equals(attributionEntity.getOaid())) {
                String oaidRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION,
                        projectId, attributionEntity.getAppKey(), attributionEntity.getOaid());
                deviceId2Attribution.put(oaidRedisKey, attributionId);
            }
            if (StringUtils.hasText(attributionEntity.getAndroidid())
                    && !"0000000000000000".equals(attributionEntity.getAndroidid())) {
                String androidIdRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION,
                        projectId, attributionEntity.getAppKey(), attributionEntity.getAndroidid());
                deviceId2Attribution.put(androidIdRedisKey, attributionId);
            }
        } else if (PlatformEnum.IOS.getCode().equals(attributionEntity.getPlatform())) {
            if (StringUtils.hasText(attributionEntity.getIdfa())
                    && !"00000000-0000-0000-0000-000000000000".equals(attributionEntity.getIdfa())) {
                String idfaRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION,
                        projectId, attributionEntity.getAppKey(), attributionEntity.getIdfa());
                deviceId2Attribution.put(idfaRedisKey, attributionId);
            }
            if (StringUtils.hasText(attributionEntity.getCaid1())) {
                String caid1RedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION,
                        projectId, attributionEntity.getAppKey(), attributionEntity.getCaid1());
                deviceId2Attribution.put(caid1RedisKey, attributionId);
            }
            if (StringUtils.hasText(attributionEntity.getCaid2())) {
                String caid2RedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION,
                        projectId, attributionEntity.getAppKey(), attributionEntity.getCaid2());
                deviceId2Attribution.put(caid2RedisKey, attributionId);
            }
        } else if (PlatformEnum.HARMONY.getCode().equals(attributionEntity.getPlatform())) {
            if (StringUtils.hasText(attributionEntity.getOaid())
                    && !"00000000-0000-0000-0000-000000000000".equals(attributionEntity.getOaid())) {
                String oaidRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION,
                        projectId, attributionEntity.getAppKey(), attributionEntity.getOaid());
                deviceId2Attribution.put(oaidRedisKey, attributionId);
            }
        }
        // The deviceId key is always written, whatever the platform and even when it is blank.
        // Platforms other than Android, iOS and Harmony get only this key and the id key.
        String deviceIdRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION,
                projectId, attributionEntity.getAppKey(), attributionEntity.getDeviceId());
        deviceId2Attribution.put(deviceIdRedisKey, attributionId);
        String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_ID,
                projectId, attributionEntity.getAppKey(), attributionId);
        AttributionCacheEntity attributionCache = new AttributionCacheEntity();
        BeanCopierUtil.copyProperties(attributionEntity, attributionCache);
        deviceId2Attribution.put(attributionRedisKey, JsonUtil.objectToJson(attributionCache));
        // All keys share one expiry derived from expireTimeMillis in days, with random spread so
        // the keys do not all expire at once. If two identifiers are equal, a later put overwrites
        // the same key with the same id.
        cacheManager.batchSetString(deviceId2Attribution, cacheManager.getRandomExpireTime(expireTimeMillis, TimeUnit.DAYS),
                TimeUnit.MILLISECONDS);
    }


    /**
     * 归因结果修改
     */
    public void updateAttributionInfo(String projectId,AttributionEntity attributionEntity, Long cacheExpireTime) {
        // This refreshes only the id-keyed entity JSON; the identifier-to-id keys keep their
        // earlier expiry.
        String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_ID,
                projectId, attributionEntity.getAppKey(), attributionEntity.getId());
        AttributionCacheEntity attributionCache = new AttributionCacheEntity();
        BeanCopierUtil.copyProperties(attributionEntity, attributionCache);
        cacheManager.setString(attributionRedisKey, cacheManager.getRandomExpireTime(cacheExpireTime, TimeUnit.DAYS),
                JsonUtil.objectToJson(attributionCache));
    }

    public void updateAttributionInfo(String projectId, PcAttributionEntity pcAttributionEntity, Long cacheExpireTime) {
        // The PC entity is cached directly under the device id key as JSON, with no id
        // indirection, unlike the mobile layout above.
        String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId,
                pcAttributionEntity.getAppKey(), pcAttributionEntity.getDeviceId());
        cacheManager.setString(attributionRedisKey, cacheManager.getRandomExpireTime(cacheExpireTime, TimeUnit.DAYS),
                JsonUtil.objectToJson(pcAttributionEntity));
    }


    /**
     * 根据设备标识和安装时间获取对应的click
     *
     * @param projectId        项目id
     * @param platform         平台
     * @param deviceInfo       设备标识类型
     * @param deviceInfoId     设备标识id
     * @param installTimestamp 安装时间戳
     * @return 最近一次点击事件
     */
    public ClickEntity getClickByDeviceInfo(String projectId, Integer platform, DeviceInfoEnum deviceInfo,
                                            String deviceInfoId, Integer installTimestamp, MongoTableEnum mongoTable) {
        return getClickByDeviceInfo(projectId, platform, deviceInfo, deviceInfoId, installTimestamp, mongoTable, Boolean.FALSE);
    }

    /**
     * 根据设备标识和安装时间获取对应的click
     *
     * @param projectId        项目id
     * @param platform         平台
     * @param deviceInfo       设备标识类型
     * @param deviceInfoId     设备标识id
     * @param installTimestamp 安装时间戳
     * @param isSearch         是否为搜索归因
     * @return 最近一次点击事件
     */
    public ClickEntity getClickByDeviceInfo(String projectId, Integer platform, DeviceInfoEnum deviceInfo,
                                            String deviceInfoId, Integer installTimestamp, MongoTableEnum mongoTable, Boolean isSearch) {
        // Each identifier is expanded to the list of stored forms produced by its cache-key
        // transformer, so a click saved in any of those forms can match. IPUA is matched
        // literally.
        List<String> deviceInfoIdList;

        switch (deviceInfo) {
            case IDFA:
                deviceInfoIdList = DeviceInfoUtil.idfaCacheKeyTransformer(deviceInfoId);
                break;
            case CAID1:
                deviceInfoIdList = DeviceInfoUtil.caid1CacheKeyTransformer(deviceInfoId);
                break;
            case CAID2:
                deviceInfoIdList = DeviceInfoUtil.caid2CacheKeyTransformer(deviceInfoId);
                break;
            case IMEI:
                deviceInfoIdList = DeviceInfoUtil.imeiCacheKeyTransformer(deviceInfoId);
                break;
            case OAID:
                deviceInfoIdList = DeviceInfoUtil.oaidCacheKeyTransformer(deviceInfoId);
                break;
            case ANDROIDID:
                deviceInfoIdList = DeviceInfoUtil.androidIdCacheKeyTransformer(deviceInfoId);
                break;
            case IPUA:
                deviceInfoIdList = new ArrayList<>();
                deviceInfoIdList.add(deviceInfoId);
                break;
            // Only the identifier types listed above are supported; any other type is logged and
            // yields null instead of querying.
            default:
                log.error("[getClickByDeviceInfo] unknown device info,projectId={},platform={},deviceInfo={},deviceInfoId={},installTimestamp={}",
                        projectId, platform, deviceInfo.getField(), deviceInfoId, installTimestamp);
                return null;
        }
        // Clicks strictly before install are sorted by ts descending, so findOne returns the
        // latest qualifying click.
        Sort clickTimestampSort = Sort.by(Sort.Direction.DESC, "ts");
        Query clickQuery;
        // A single value uses equality; several values use $in. An empty list from a transformer
        // would produce an $in that matches nothing.
        if (deviceInfoIdList.size() == 1) {
            clickQuery = new Query(Criteria.where(deviceInfo.getField()).is(deviceInfoIdList.get(0))
                    .and("ts").lt(installTimestamp)).with(clickTimestampSort);
        } else {
            clickQuery = new Query(Criteria.where(deviceInfo.getField()).in(deviceInfoIdList)
                    .and("ts").lt(installTimestamp)).with(clickTimestampSort);
        }
        // Search attribution adds a filter that keeps only clicks with track_type SEARCH.
        if (isSearch) {
            clickQuery.addCriteria(Criteria.where("track_type").is(TrackType.SEARCH.getValue()));
        }
        return dynamicMongoTemplate.findOne(projectId, clickQuery, ClickEntity.class, mongoTable.getName());
    }

    /**
     * 根据设备标识和安装时间获取联运渠道对应的click
     *
     * @param projectId        项目id
     * @param deviceInfo       设备标识类型
     * @param deviceInfoId     设备标识id
     * @param installTimestamp 安装时间戳
     * @return 最近一次点击事件
     */
    public ClickEntity getUnionChanelClickByDeviceInfo(String projectId, DeviceInfoEnum deviceInfo,
                                                       String deviceInfoId, Integer installTimestamp,
                                                       MongoTableEnum mongoTable, String clickMedia) {
        List<String> deviceInfoIdList;

        // Union channel lookup supports only the Android-style identifiers and IPUA; IDFA and CAID
        // return null here.
        switch (deviceInfo) {
            case IMEI:
                deviceInfoIdList = DeviceInfoUtil.imeiCacheKeyTransformer(deviceInfoId);
                break;
            case OAID:
                deviceInfoIdList = DeviceInfoUtil.oaidCacheKeyTransformer(deviceInfoId);
                break;
            case ANDROIDID:
                deviceInfoIdList = DeviceInfoUtil.androidIdCacheKeyTransformer(deviceInfoId);
                break;
            case IPUA:
                deviceInfoIdList = new ArrayList<>();
                deviceInfoIdList.add(deviceInfoId);
                break;
            default:
                log.error("[getClickByDeviceInfo] unknown device info,projectId={},deviceInfo={},deviceInfoId={},installTimestamp={}",
                        projectId, deviceInfo.getField(), deviceInfoId, installTimestamp);
                return null;
        }
        Sort clickTimestampSort = Sort.by(Sort.Direction.DESC, "ts");
        Query clickQuery;
        if (deviceInfoIdList.size() == 1) {
            clickQuery = new Query(Criteria.where(deviceInfo.getField()).is(deviceInfoIdList.get(0))
                    .and("ts").lt(installTimestamp)).with(clickTimestampSort);
        } else {
            clickQuery = new Query(Criteria.where(deviceInfo.getField()).in(deviceInfoIdList)
                    .and("ts").lt(installTimestamp)).with(clickTimestampSort);
        }
        // A blank clickMedia means no media filter, so clicks from any media can match.
        if (StringUtils.hasText(clickMedia)) {
            clickQuery.addCriteria(Criteria.where("media").is(clickMedia));
        }
        return dynamicMongoTemplate.findOne(projectId, clickQuery, ClickEntity.class, mongoTable.getName());
    }


}
