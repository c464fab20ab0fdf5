package com.fennolor.keel.bi.advtracking.media.manager;
import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AttributionTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.db.accessor.TrackInfoAccessor;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionEntity;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.model.LastClickInfo;
import com.fennolor.keel.bi.advtracking.model.ProjectChannel;
import com.fennolor.keel.bi.advtracking.model.TrackInfo;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.IpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AttributionManager {

    /**
     * 联运渠道包归因
     * <p>
     * 加锁后先复查已有归因信息，存在且可用则直接返回；
     * 否则按最后点击归因，无点击时按自然量处理，保存归因结果、写入缓存并输出BI日志
     */
    public AttributionEntity unionChannelAttribution(DeviceactiveDTO deviceactiveDTO, AttributionTypeEnum attributionType,
                                                     String attributionId, Integer reAttributionLostSeconds) {
        String projectId = deviceactiveDTO.getProjectId();
        String appKey = deviceactiveDTO.getAppKey();
        // receiveTime must parse as an int timestamp. A bad value throws NumberFormatException
        // here, before any lock is taken. The same int feeds installTime, installTs and the
        // recheck window below.
        int eventTimestamp = Integer.parseInt(deviceactiveDTO.getReceiveTime());
        Integer platform = Integer.valueOf(deviceactiveDTO.getPlatform());
        AttributionEntity attributionEntity = new AttributionEntity();
        attributionEntity.setId(attributionId);
        // installTime is formatted in Constant.DEFAULT_TIMEZONE, not the device's timezone. The
        // device timezone is stored separately in deviceTimezone.
        attributionEntity.setInstallTime(DateUtil.zoneFormat(eventTimestamp, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
        attributionEntity.setInstallTs(eventTimestamp);
        attributionEntity.setPid(projectId);
        attributionEntity.setPlatform(platform);
        attributionEntity.setChannel(deviceactiveDTO.getChannel());
        attributionEntity.setSubChan(deviceactiveDTO.getSubChan());
        attributionEntity.setDeviceId(deviceactiveDTO.getDeviceId());
        attributionEntity.setDeviceTimezone(deviceactiveDTO.getDTimezone());
        attributionEntity.setOsVersion(deviceactiveDTO.getDeviceSystem());
        attributionEntity.setDeviceType(deviceactiveDTO.getDeviceModel());
        attributionEntity.setImei(deviceactiveDTO.getImei());
        attributionEntity.setAndroidid(deviceactiveDTO.getAndroidId());
        attributionEntity.setOaid(deviceactiveDTO.getOaid());
        attributionEntity.setCaid1(deviceactiveDTO.getCaid1());
        attributionEntity.setCaid2(deviceactiveDTO.getCaid2());
        attributionEntity.setIp(deviceactiveDTO.getClientIp());
        attributionEntity.setCountry(IpUtil.getCountryCodeByIp(deviceactiveDTO.getClientIp()));
        attributionEntity.setUa(deviceactiveDTO.getUa());
        attributionEntity.setAppKey(deviceactiveDTO.getAppKey());
        attributionEntity.setAttributionType(attributionType.getCode());
        attributionEntity.setBiChannel(Util.getBiChannel(deviceactiveDTO.getPlatform(), deviceactiveDTO.getChannel(), deviceactiveDTO.getSubChan()));
        // A new attribution always starts with reAttributionUpload false.
        attributionEntity.setReAttributionUpload(Boolean.FALSE);
        attributionEntity.setClientVersion(deviceactiveDTO.getClientVersion());
        attributionEntity.setReAttributionLostSeconds(reAttributionLostSeconds);

        // 短时间内多个active或者new device上报处理
        String attributionLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_LOCK, projectId, appKey, deviceactiveDTO.getDeviceId());
        // The lock value is a fresh UUID for each call. The release in the finally block is made
        // with this call's own value.
        String attributionLockValue = Util.generateUUIDWithoutHyphen();
        // If the lock is not obtained, the method returns null and writes nothing. Callers must
        // handle a null result for a device that is already being attributed.
        Boolean lockSuccess = cacheManager.tryGetDistributedLock(attributionLockKey, attributionLockValue);
        if (!lockSuccess) {
            return null;
        }
        // Everything from here on runs under the lock. The finally block releases it on every
        // path, including the early return of an existing entity and a thrown exception.
        try {
            // 重新判断归因信息，防止短时间内多个归因上报设备已有归因信息
            String attributionIdRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, deviceactiveDTO.getDeviceId());
            String attributionInfoId = cacheManager.getString(attributionIdRedisKey);
            if (StringUtils.hasText(attributionInfoId)) {
                String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_ID, projectId, attributionEntity.getAppKey(), attributionId);
                String attributionInfo = cacheManager.getString(attributionRedisKey);
                if (StringUtils.hasText(attributionInfo)) {
                    AttributionEntity doubleCheckAttributionEntity = JsonUtil.jsonToObject(attributionInfo, AttributionEntity.class);
                    // An existing entity is reused only if all three checks pass: it parses, the
                    // differentChannelActiveAndNew check is false for its biChannel against this
                    // report's biChannel, and its installTs passes doubleCheckAttributionInfo
                    // against this event's timestamp. Otherwise attribution runs again and the
                    // saved record is replaced.
                    if (doubleCheckAttributionEntity != null
                            && !differentChannelActiveAndNew(projectId, doubleCheckAttributionEntity.getBiChannel(), attributionEntity.getBiChannel())
                            && doubleCheckAttributionInfo((doubleCheckAttributionEntity.getInstallTs()), eventTimestamp)) {
                        return doubleCheckAttributionEntity;
                    }
                }
            }

            ProjectChannel unionChannelInfo = getUnionChannel(projectId, attributionEntity.getBiChannel());
            LastClickInfo lastClickInfo = new LastClickInfo();
            lastClickInfo.setHasClick(Boolean.FALSE);

            attributionEntity.setAdid(DeviceInfoUtil.getAndroidAdid(deviceactiveDTO.getImei(), deviceactiveDTO.getOaid(), deviceactiveDTO.getAndroidId(), deviceactiveDTO.getDeviceId()));

            // This replaces the default no-click LastClickInfo built just above. From here on, the
            // click result comes only from getUnionChannelClickInfo.
            lastClickInfo = getUnionChannelClickInfo(deviceactiveDTO, unionChannelInfo);
            attributionEntity.setAttributionDeviceInfo(lastClickInfo.getAttributionDeviceInfo());

            // 设置渠道信息
            if (lastClickInfo != null && lastClickInfo.getHasClick()) {
                TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(lastClickInfo.getClickEntity().getTrack_id());
                // clickTime and clickTs are set only when the click carries a timestamp. Otherwise
                // both stay unset.
                if (lastClickInfo.getClickEntity().getTs() != null) {
                    attributionEntity.setClickTime(DateUtil.zoneFormat(lastClickInfo.getClickEntity().getTs().intValue(), Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
                    attributionEntity.setClickTs(lastClickInfo.getClickEntity().getTs());
                }
                attributionEntity.setMedia(lastClickInfo.getClickEntity().getMedia());
                // mediaCategory is filled only when track info is found for the click's track_id.
                if (trackInfo != null) {
                    attributionEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
                }
                attributionEntity.setNetworkname(lastClickInfo.getClickEntity().getNetworkname());
                attributionEntity.setAccount_id(lastClickInfo.getClickEntity().getAccount_id());
                attributionEntity.setTracker(getMobileMediaTrackerMd5(lastClickInfo.getClickEntity().getTrack_id(), lastClickInfo.getClickEntity().getNetworkname(), lastClickInfo.getClickEntity().getCampaign_id(),
                        lastClickInfo.getClickEntity().getCampaign_name(), lastClickInfo.getClickEntity().getAdgroup_id(), lastClickInfo.getClickEntity().getAdgroup_name(), lastClickInfo.getClickEntity().getCreative_id(),
                        lastClickInfo.getClickEntity().getCreative_name()));
                // trackername is built if either part is present. A missing part is concatenated
                // as "null", e.g. name "spring" with no track_id gives "spring:null".
                if (StringUtils.hasText(lastClickInfo.getClickEntity().getTrack_name()) || lastClickInfo.getClickEntity().getTrack_id() != null) {
                    attributionEntity.setTrackername(lastClickInfo.getClickEntity().getTrack_name() + ":" + lastClickInfo.getClickEntity().getTrack_id());
                }
                attributionEntity.setCampaign_id(lastClickInfo.getClickEntity().getCampaign_id());
                attributionEntity.setCampaign_name(lastClickInfo.getClickEntity().getCampaign_name());
                attributionEntity.setAdgroup_id(lastClickInfo.getClickEntity().getAdgroup_id());
                attributionEntity.setAdgroup_name(lastClickInfo.getClickEntity().getAdgroup_name());
                attributionEntity.setCreative_id(lastClickInfo.getClickEntity().getCreative_id());
                attributionEntity.setCreative_name(lastClickInfo.getClickEntity().getCreative_name());
                attributionEntity.setCaid(lastClickInfo.getClickEntity().getCaid());
                attributionEntity.setCallback(lastClickInfo.getClickEntity().getCallback());
                attributionEntity.setCallbackParam(lastClickInfo.getClickEntity().getCallback_param());
                attributionEntity.setCsite(lastClickInfo.getClickEntity().getCsite());
                attributionEntity.setSiteid(lastClickInfo.getClickEntity().getSiteid());
                attributionEntity.setConvert(lastClickInfo.getClickEntity().getConvert());
                attributionEntity.setRequest_id(lastClickInfo.getClickEntity().getRequest_id());
                attributionEntity.setMid1(lastClickInfo.getClickEntity().getMid1());
                attributionEntity.setMid2(lastClickInfo.getClickEntity().getMid2());
                attributionEntity.setMid3(lastClickInfo.getClickEntity().getMid3());
                attributionEntity.setMid4(lastClickInfo.getClickEntity().getMid4());
                attributionEntity.setMid5(lastClickInfo.getClickEntity().getMid5());
                attributionEntity.setMid6(lastClickInfo.getClickEntity().getMid6());
                if (lastClickInfo.getClickEntity().getTrack_id() != null) {
                    attributionEntity.setTrack_id(lastClickInfo.getClickEntity().getTrack_id().toString());
                }
                attributionEntity.setTrack_name(lastClickInfo.getClickEntity().getTrack_name());
                if (lastClickInfo.getClickEntity().getLogId() != null) {
                    attributionEntity.setClickLogId(lastClickInfo.getClickEntity().getLogId().toString());
                }
                attributionEntity.setPhoto_id(lastClickInfo.getClickEntity().getPhotoid());
                attributionEntity.setElement_info(lastClickInfo.getClickEntity().getElement_info());
                attributionEntity.setClick_id(lastClickInfo.getClickEntity().getClick_id());
                attributionEntity.setCreative_components_info(lastClickInfo.getClickEntity().getCreative_components_info());
            } else {
                // An organicAffiliation equal to the ORGANIC code gives plain organic media. Any
                // other value, including null, gives UNION_CHANNEL_ORGANIC. In both branches
                // attributionDeviceInfo is reset to an empty string, overriding the value set from
                // the click lookup.
                if (MediaEnum.ORGANIC.getCode().equals(unionChannelInfo.getOrganicAffiliation())) {
                    attributionEntity.setMedia(MediaEnum.ORGANIC.getCode());
                    attributionEntity.setNetworkname(MediaEnum.ORGANIC.getCode());
                    attributionEntity.setTracker(getOrganicTrackerMd5(MediaEnum.ORGANIC.getCode()));
                    attributionEntity.setAttributionDeviceInfo("");
                } else {
                    attributionEntity.setMedia(MediaEnum.UNION_CHANNEL_ORGANIC.getCode());
                    attributionEntity.setNetworkname(MediaEnum.UNION_CHANNEL_ORGANIC.getCode());
                    attributionEntity.setTracker(getOrganicTrackerMd5(MediaEnum.UNION_CHANNEL_ORGANIC.getCode()));
                    attributionEntity.setAttributionDeviceInfo("");
                }
            }

            // The entity is saved to Mongo before it is cached. If the save throws, no cache entry
            // or BI log is written for this attempt.
            dynamicMongoTemplate.save(projectId, attributionEntity, MongoTableEnum.ANDROID_ATTRIBUTION.getName());
            // 归因成功时，增加设备激活的redis缓存信息，7天
            cacheAttributionDeviceInfo(projectId, attributionEntity, 7 * 24 * 60 * 60 * 1000L);
            log.info("[unionChannelAttribution] attribution success,projectId={},deviceId={},attributionInfo={}", deviceactiveDTO.getProjectId(), deviceactiveDTO.getDeviceId(), attributionEntity);

            // 写入BI日志
            if (AttributionTypeEnum.ATTRIBUTION_INSTALL.equals(attributionType)
                    || AttributionTypeEnum.ATTRIBUTION_NEW_DEVICE.equals(attributionType)) {
                biLogManager.writeBiLogAdevent(attributionEntity);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cacheManager.releaseDistributedLock(attributionLockKey, attributionLockValue);
        }

        // The entity is returned only after it has been saved and cached. A reused entity returns
        // earlier, from inside the lock.
        return attributionEntity;
    }

    private static final Logger log = LoggerFactory.getLogger(AttributionManager.class);

    @Autowired
    CacheManager cacheManager;

    @Autowired
    DynamicMongoTemplate dynamicMongoTemplate;

    @Autowired
    TrackInfoAccessor trackInfoAccessor;

    @Autowired
    BiLogManager biLogManager;
}
