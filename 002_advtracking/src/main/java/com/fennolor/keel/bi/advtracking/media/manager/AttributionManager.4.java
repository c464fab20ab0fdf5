package com.fennolor.keel.bi.advtracking.media.manager;
import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AttributionTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.DeviceInfoEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaCategory;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.accessor.TrackInfoAccessor;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionEntity;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.model.LastClickInfo;
import com.fennolor.keel.bi.advtracking.model.TrackInfo;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.IpUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import static com.fennolor.keel.bi.advtracking.util.DateUtil.DTF_DATETIME;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

@Service
@Slf4j
public class AttributionManager {

    @Autowired
    CacheManager cacheManager;

    @Autowired
    DynamicMongoTemplate dynamicMongoTemplate;

    @Autowired
    TrackInfoAccessor trackInfoAccessor;

    @Autowired
    BiLogManager biLogManager;

    public AttributionEntity retargeting(AttributionEntity attributionEntity,
            DeviceactiveDTO deviceactiveDTO, AttributionTypeEnum attributionType) {
        String projectId = deviceactiveDTO.getProjectId();
        String appKey = deviceactiveDTO.getAppKey();
        // Parsed before the lock is taken, so a non-numeric receive time throws here and no lock
        // is ever held or released.
        int eventTimestamp = Integer.parseInt(deviceactiveDTO.getReceiveTime());
        Integer platform = Integer.valueOf(deviceactiveDTO.getPlatform());
        //计算上次归因到本次回流间隔
        Integer retargetingSeconds = Integer.parseInt(deviceactiveDTO.getReceiveTime()) - attributionEntity
                .getLastLoginTs();
        AttributionEntity retargetingEntity = new AttributionEntity();
        retargetingEntity.setId(attributionEntity.getId());
        retargetingEntity.setInstallTime(DateUtil.zoneFormat(eventTimestamp, Constant.DEFAULT_TIMEZONE, DTF_DATETIME));
        retargetingEntity.setInstallTs(eventTimestamp);
        retargetingEntity.setNewDeviceTs(eventTimestamp);//返回认为产生新设备的时间戳
        retargetingEntity.setPid(projectId);
        retargetingEntity.setPlatform(platform);
        retargetingEntity.setChannel(deviceactiveDTO.getChannel());
        retargetingEntity.setSubChan(deviceactiveDTO.getSubChan());
        retargetingEntity.setDeviceId(deviceactiveDTO.getDeviceId());
        retargetingEntity.setDeviceTimezone(deviceactiveDTO.getDTimezone());
        retargetingEntity.setOsVersion(deviceactiveDTO.getDeviceSystem());
        retargetingEntity.setDeviceType(deviceactiveDTO.getDeviceModel());
        retargetingEntity.setImei(deviceactiveDTO.getImei());
        retargetingEntity.setAndroidid(deviceactiveDTO.getAndroidId());
        retargetingEntity.setOaid(deviceactiveDTO.getOaid());
        retargetingEntity.setIdfa(deviceactiveDTO.getIdfa());
        retargetingEntity.setIdfv(deviceactiveDTO.getIdfv());
        retargetingEntity.setCaid1(deviceactiveDTO.getCaid1());
        retargetingEntity.setCaid2(deviceactiveDTO.getCaid2());
        retargetingEntity.setIp(deviceactiveDTO.getClientIp());
        retargetingEntity.setCountry(IpUtil.getCountryCodeByIp(deviceactiveDTO.getClientIp()));
        retargetingEntity.setUa(deviceactiveDTO.getUa());
        retargetingEntity.setAppKey(deviceactiveDTO.getAppKey());
        retargetingEntity.setAttributionType(attributionType.getCode());
        retargetingEntity.setBiChannel(Util.getBiChannel(deviceactiveDTO.getPlatform(),
                deviceactiveDTO.getChannel(), deviceactiveDTO.getSubChan()));
        retargetingEntity.setReAttributionUpload(FALSE);
        retargetingEntity.setClientVersion(deviceactiveDTO.getClientVersion());
        retargetingEntity.setReAttributionLostSeconds(retargetingSeconds);// 回流间隔
        retargetingEntity.setRetargetingAttribution(FALSE);//默认非回流归因

        // The lock is per project, app key and device, so concurrent events for the same device
        // are handled one at a time.
        String retargetingLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                CacheKey.RedisKeyPrefix.RETARGETING_LOCK, projectId, appKey,
                deviceactiveDTO.getDeviceId());
        // A fresh random value per call means the release in finally can only free a lock that
        // this call took.
        String retargetingLockValue = Util.generateUUIDWithoutHyphen();
        Boolean lockSuccess = cacheManager.tryGetDistributedLock(retargetingLockKey, retargetingLockValue);
        // When the lock is held elsewhere, the event is dropped and callers receive null, not an
        // entity. A null Boolean here would fail on unboxing.
        if (!lockSuccess) {
            //未获取到分布式锁,不处理
            return null;
        }
        try {
            //回流归因逻辑处理:lastClickAttribution
            LastClickInfo lastClickInfo = new LastClickInfo();
            lastClickInfo.setHasClick(FALSE);//默认无点击
            // Stays null for any platform other than iOS, Android or Harmony. Such devices still
            // get logged below but are never saved as a retargeting attribution.
            MongoTableEnum mongoTable = null;
            if (PlatformEnum.IOS.getCode().equals(platform)) {
                mongoTable = MongoTableEnum.IOS_ATTRIBUTION;
                retargetingEntity.setAdid(DeviceInfoUtil
                        .getIOSAdid(deviceactiveDTO.getIdfa(),
                                deviceactiveDTO.getIdfv(),
                                deviceactiveDTO.getDeviceId()));
            } else if (PlatformEnum.ANDROID.getCode().equals(platform)) {
                mongoTable = MongoTableEnum.ANDROID_ATTRIBUTION;
                retargetingEntity.setAdid(DeviceInfoUtil
                        .getAndroidAdid(deviceactiveDTO.getImei(),
                                deviceactiveDTO.getOaid(),
                                deviceactiveDTO.getAndroidId(),
                                deviceactiveDTO.getDeviceId()));
            } else if (PlatformEnum.HARMONY.getCode().equals(platform)) {
                mongoTable = MongoTableEnum.HARMONY_ATTRIBUTION;
                retargetingEntity.setAdid(DeviceInfoUtil
                        .getHarmonyAdid(deviceactiveDTO.getOaid(),
                                deviceactiveDTO.getDeviceId()));
            }
            // Click lookup order: first-channel clicks when enabled, then all clicks; booking
            // clicks only if nothing matched and the booking window applies. Each later lookup
            // replaces the earlier result only when that result had no click.
            boolean searchFirst = searchFirstChannel(projectId, retargetingEntity.getBiChannel());
            if (searchFirst) {
                lastClickInfo = lastClickAttribution(deviceactiveDTO, FALSE, TRUE);
            }
            if (!lastClickInfo.getHasClick()) {
                lastClickInfo = lastClickAttribution(deviceactiveDTO, FALSE, FALSE);
            }
            if (!lastClickInfo.getHasClick() && needMatchBookingClick(projectId, appKey, eventTimestamp)) {
                if (searchFirst) {
                    lastClickInfo = lastClickAttribution(deviceactiveDTO, TRUE, TRUE);
                }
                if (!lastClickInfo.getHasClick()) {
                    lastClickInfo = lastClickAttribution(deviceactiveDTO, TRUE, FALSE);
                }
            }
            // Copied from the final lookup result even when no click was found.
            retargetingEntity.setAttributionDeviceInfo(lastClickInfo.getAttributionDeviceInfo());

            //没有命中点击则走cpa或自然量composite_channel逻辑,命中点击则进入媒体渠道逻辑
            if (!lastClickInfo.getHasClick()) {
                //无点击
                String biChannel = retargetingEntity.getBiChannel();
                boolean isCpaChannel = isCpaChannel(projectId, biChannel);
                // Without a click, the bi channel decides between CPA retargeting and the organic
                // composite channel.
                if (isCpaChannel) {
                    //cpa回流
                    String cpaChannelName = getCpaChannelName(projectId, biChannel);
                    retargetingEntity.setMedia(cpaChannelName);
                    retargetingEntity.setMediaCategory(MediaCategory.CPA.getValue());
                    retargetingEntity.setNetworkname(cpaChannelName);
                    retargetingEntity.setTracker(
                            getTrackerMd5ByIds(cpaChannelName, biChannel, biChannel, biChannel));
                    retargetingEntity.setCampaign_id(biChannel);
                    retargetingEntity.setAdgroup_id(biChannel);
                    retargetingEntity.setCreative_id(biChannel);
                    retargetingEntity.setAttributionDeviceInfo(DeviceInfoEnum.CPA.getField());

                    // The entity returned by the CPA comparison replaces the one built above and
                    // is used from here on.
                    retargetingEntity = compareCpaAttributionResult(attributionEntity, deviceactiveDTO);
                } else {
                    //自然量
                    String mediaCode = compositeChannelRetargeting(projectId, biChannel);
                    retargetingEntity.setMedia(mediaCode);
                    retargetingEntity.setNetworkname(mediaCode);
                    retargetingEntity.setTracker(getOrganicTrackerMd5(mediaCode));
                    // Organic results carry an empty device-info field, not the value copied from
                    // the click lookup.
                    retargetingEntity.setAttributionDeviceInfo("");
                }

            } else {
                //点击归因
                TrackInfo trackInfo = trackInfoAccessor
                        .getTrackInfoById(lastClickInfo.getClickEntity().getTrack_id());
                // The click time is only recorded when the click has a timestamp; it is formatted
                // in the default timezone, like the install time.
                if (lastClickInfo.getClickEntity().getTs() != null) {
                    //有点击时间戳时记录点击时间
                    retargetingEntity.setClickTime(DateUtil
                            .zoneFormat(lastClickInfo.getClickEntity().getTs().intValue(), Constant.DEFAULT_TIMEZONE,
                                    DTF_DATETIME));
                    retargetingEntity.setClickTs(lastClickInfo.getClickEntity().getTs());
                }
                retargetingEntity.setMedia(lastClickInfo.getClickEntity().getMedia());
                if (trackInfo != null) {
                    retargetingEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
                }
                retargetingEntity.setNetworkname(lastClickInfo.getClickEntity().getNetworkname());
                retargetingEntity.setAccount_id(lastClickInfo.getClickEntity().getAccount_id());
                //tracker取媒体tracker维度
                retargetingEntity.setTracker(
                        getMobileMediaTrackerMd5(lastClickInfo.getClickEntity().getTrack_id(),
                                lastClickInfo.getClickEntity().getNetworkname(),
                                lastClickInfo.getClickEntity().getCampaign_id(),
                                lastClickInfo.getClickEntity().getCampaign_name(),
                                lastClickInfo.getClickEntity().getAdgroup_id(),
                                lastClickInfo.getClickEntity().getAdgroup_name(),
                                lastClickInfo.getClickEntity().getCreative_id(),
                                lastClickInfo.getClickEntity().getCreative_name()));
                // The tracker name has the form "name:id", e.g. a track named "spring" with id 42
                // gives "spring:42".
                retargetingEntity.setTrackername(lastClickInfo.getClickEntity()
                        .getTrack_name() + ':' + lastClickInfo.getClickEntity().getTrack_id());
                retargetingEntity.setCampaign_id(lastClickInfo.getClickEntity().getCampaign_id());
                retargetingEntity.setCampaign_name(lastClickInfo.getClickEntity().getCampaign_name());
                retargetingEntity.setAdgroup_id(lastClickInfo.getClickEntity().getAdgroup_id());
                retargetingEntity.setAdgroup_name(lastClickInfo.getClickEntity().getAdgroup_name());
                retargetingEntity.setCreative_id(lastClickInfo.getClickEntity().getCreative_id());
                retargetingEntity.setCreative_name(lastClickInfo.getClickEntity().getCreative_name());
                retargetingEntity.setCaid(lastClickInfo.getClickEntity().getCaid());
                retargetingEntity.setCallback(lastClickInfo.getClickEntity().getCallback());
                retargetingEntity.setCallbackParam(lastClickInfo.getClickEntity().getCallback_param());
                retargetingEntity.setCsite(lastClickInfo.getClickEntity().getCsite());
                retargetingEntity.setSiteid(lastClickInfo.getClickEntity().getSiteid());
                retargetingEntity.setConvert(lastClickInfo.getClickEntity().getConvert());
                retargetingEntity.setRequest_id(lastClickInfo.getClickEntity().getRequest_id());
                retargetingEntity.setMid1(lastClickInfo.getClickEntity().getMid1());
                retargetingEntity.setMid2(lastClickInfo.getClickEntity().getMid2());
                retargetingEntity.setMid3(lastClickInfo.getClickEntity().getMid3());
                retargetingEntity.setMid4(lastClickInfo.getClickEntity().getMid4());
                retargetingEntity.setMid5(lastClickInfo.getClickEntity().getMid5());
                retargetingEntity.setMid6(lastClickInfo.getClickEntity().getMid6());
                // The track id and log id are turned into strings with toString, so a click entity
                // without them throws. The catch below wraps that error, and the lock is still
                // released.
                retargetingEntity.setTrack_id(lastClickInfo.getClickEntity().getTrack_id().toString());
                retargetingEntity.setTrack_name(lastClickInfo.getClickEntity().getTrack_name());
                retargetingEntity.setClickLogId(lastClickInfo.getClickEntity().getLogId().toString());
                retargetingEntity.setPhoto_id(lastClickInfo.getClickEntity().getPhotoid());
                retargetingEntity.setElement_info(lastClickInfo.getClickEntity().getElement_info());
                retargetingEntity.setClick_id(lastClickInfo.getClickEntity().getClick_id());
                retargetingEntity.setCreative_components_info(lastClickInfo.getClickEntity().getCreative_components_info());
            }
            //IOS需要做归因结果校验,计算compareAttributionSuccess
            if (PlatformEnum.IOS.getCode().equals(platform)) {
                // Only iOS results go through the comparison step, which may replace the entity
                // and set compareAttributionSuccess.
                retargetingEntity = compareAttributionResult(retargetingEntity, deviceactiveDTO.getIdfv(), TRUE);
                //开启ASA集成且带asatoken时做ASA归因
                if (enableAsaIntegration(projectId) && StringUtils.hasText(deviceactiveDTO.getAsatoken())) {
                    retargetingEntity = compareAsaAttributionResult(retargetingEntity, attributionType, deviceactiveDTO,
                            attributionEntity.getLastLoginTs());
                }
                //自然量时尝试cpa点击归因
                if (MediaEnum.ORGANIC.getCode().equals(retargetingEntity.getMedia())) {
                    LastClickInfo cpaLastClickInfo = cpaLastClickAttribution(deviceactiveDTO);
                    if (cpaLastClickInfo.getHasClick()) {
                        String biChannel = retargetingEntity.getBiChannel();
                        TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(cpaLastClickInfo.getClickEntity().getTrack_id());
                        if (cpaLastClickInfo.getClickEntity().getTs() != null) {
                            //有点击时间戳时记录点击时间
                            retargetingEntity.setClickTime(DateUtil
                                    .zoneFormat(cpaLastClickInfo.getClickEntity().getTs().intValue(),
                                            Constant.DEFAULT_TIMEZONE, DTF_DATETIME));
                            retargetingEntity.setClickTs(cpaLastClickInfo.getClickEntity().getTs());
                        }
                        retargetingEntity.setMedia(cpaLastClickInfo.getClickEntity().getMedia());
                        if (trackInfo != null) {
                            retargetingEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
                        }
                        retargetingEntity.setNetworkname(cpaLastClickInfo.getClickEntity().getNetworkname());
                        // For a CPA click the tracker uses the track id as the campaign and the bi
                        // channel for adgroup and creative. The campaign_id set below matches
                        // this.
                        retargetingEntity
                                .setTracker(getTrackerMd5ByIds(cpaLastClickInfo.getClickEntity().getNetworkname(),
                                        cpaLastClickInfo.getClickEntity().getTrack_id().toString(),
                                        biChannel, biChannel));
                        retargetingEntity.setTrackername(cpaLastClickInfo
                                .getClickEntity().getTrack_name() + ':' + cpaLastClickInfo.getClickEntity().getTrack_id());
                        retargetingEntity.setCampaign_id(cpaLastClickInfo.getClickEntity().getTrack_id().toString());
                        retargetingEntity.setAdgroup_id(biChannel);
                        retargetingEntity.setCreative_id(biChannel);
                        retargetingEntity.setRequest_id(cpaLastClickInfo.getClickEntity().getRequest_id());
                        retargetingEntity.setCallback(cpaLastClickInfo.getClickEntity().getCallback());
                        retargetingEntity.setCallbackParam(cpaLastClickInfo.getClickEntity().getCallback_param());
                        retargetingEntity.setTrack_id(cpaLastClickInfo.getClickEntity().getTrack_id().toString());
                        retargetingEntity.setTrack_name(cpaLastClickInfo.getClickEntity().getTrack_name());
                        retargetingEntity.setClickLogId(cpaLastClickInfo.getClickEntity().getLogId().toString());
                        retargetingEntity.setAttributionDeviceInfo(cpaLastClickInfo.getAttributionDeviceInfo());
                    }
                }
            }

            //回流归因信息获取成功，判断是否属于回流归因
            if ((lastClickInfo.getHasClick() || TRUE.equals(retargetingEntity.getCompareAttributionSuccess()))
                    && StringUtils.hasText(retargetingEntity.getTrack_id())) {
                TrackInfo trackInfo = trackInfoAccessor
                        .getTrackInfoById(Long.valueOf(retargetingEntity.getTrack_id()));
                if (trackInfo != null) {
                    if (isAppRetargetingAttributionOpen(deviceactiveDTO.getAppKey())) {
                        Integer retargetingAttributionWindow = getAppRetargetingAttributionWindow(
                                deviceactiveDTO.getAppKey());
                        // Both conditions must hold: the gap since the last login is at least the
                        // app's window in seconds, and the track has retargeting attribution
                        // switched on. With a 4000-second gap and a 3600-second window this is
                        // TRUE only if the track's state is TRUE.
                        Boolean retargetingAttributionState =
                                (retargetingSeconds >= retargetingAttributionWindow) && TRUE
                                        .equals(trackInfo.getRetargetingAttributionState());
                        retargetingEntity.setRetargetingAttribution(retargetingAttributionState);
                    }
                }
            }

            //若为回流归因,入库attribution分表,更新缓存
            if (mongoTable != null && TRUE.equals(retargetingEntity.getRetargetingAttribution())) {
                // The type is overwritten before saving, so the stored record always carries
                // RE_ATTRIBUTION whatever type was passed in.
                retargetingEntity.setAttributionType(AttributionTypeEnum.RE_ATTRIBUTION.getCode());
                dynamicMongoTemplate.save(projectId, retargetingEntity, mongoTable.getName());
                // The cache is refreshed only after the database save.
                cacheAttributionDeviceInfo(projectId, retargetingEntity, 604800000L);
                biLogManager.writeBiLogAdnewdevice(retargetingEntity, deviceactiveDTO);
                log.info("[retargeting] retargeting attribution success,projectId={},deviceId={},retargetingInfo={},attributionInfo={}",
                        deviceactiveDTO.getProjectId(), deviceactiveDTO.getDeviceId(), retargetingEntity,
                        attributionEntity);
            } else {
                //非回流归因:写回流日志
                biLogManager.writeBiLogAdretargeting(retargetingEntity, deviceactiveDTO);
                log.info("[retargeting] retargeting success,projectId={},deviceId={},retargetingInfo={},attributionInfo={}",
                        deviceactiveDTO.getProjectId(), deviceactiveDTO.getDeviceId(), retargetingEntity,
                        attributionEntity);
            }
        } catch (Exception e) {
            // Checked and unchecked failures alike leave as RuntimeException; the finally block
            // still releases the lock first.
            throw new RuntimeException(e);
        } finally {
            // 释放分布式锁
            cacheManager.releaseDistributedLock(retargetingLockKey, retargetingLockValue);
        }
        // Reached only after the lock was taken. The returned entity may be the one produced by a
        // comparison step, not the one created at the top.
        return retargetingEntity;

    }

}
