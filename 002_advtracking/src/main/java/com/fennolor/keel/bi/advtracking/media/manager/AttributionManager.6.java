package com.fennolor.keel.bi.advtracking.media.manager;
import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AttributionTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.DeviceInfoEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.accessor.TrackInfoAccessor;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ClickEntity;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.model.LastClickInfo;
import com.fennolor.keel.bi.advtracking.model.ProjectChannel;
import com.fennolor.keel.bi.advtracking.model.TrackInfo;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.IpUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
     * 联运回传
     * @param attributionEntity 最新的归因信息
     * @param deviceactiveDTO 激活信息
     * @param attributionType 归因类型
     * @return
     */

    public AttributionEntity unionChannelRetargeting(AttributionEntity attributionEntity, DeviceactiveDTO deviceactiveDTO,AttributionTypeEnum attributionType) {
        //1.给 android 用户增加新设备归因
        String projectId = deviceactiveDTO.getProjectId();
        String appKey = deviceactiveDTO.getAppKey();
        // The receive time is taken as epoch seconds and must parse as an int; a value that does
        // not parse throws before the lock is taken.
        int eventTimestamp = Integer.parseInt(deviceactiveDTO.getReceiveTime());
        Integer platform = Integer.valueOf(deviceactiveDTO.getPlatform());

        // 流失秒数
        Integer retargetingSeconds = (Integer.parseInt(deviceactiveDTO.getReceiveTime()) - attributionEntity.getLastLoginTs().intValue());

        AttributionEntity retargetingEntity = new AttributionEntity();
        retargetingEntity.setId(attributionEntity.getId());
        // 设置安装时间为激活时间
        retargetingEntity.setInstallTime(DateUtil.zoneFormat(eventTimestamp, Constant.DEFAULT_TIMEZONE,DateUtil.DTF_DATETIME));
        retargetingEntity.setInstallTs(eventTimestamp);
        retargetingEntity.setNewDeviceTs(eventTimestamp);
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
        retargetingEntity.setCaid1(deviceactiveDTO.getCaid1());
        retargetingEntity.setCaid2(deviceactiveDTO.getCaid2());

        retargetingEntity.setIp(deviceactiveDTO.getClientIp());
        retargetingEntity.setCountry(IpUtil.getCountryCodeByIp(deviceactiveDTO.getClientIp()));
        retargetingEntity.setUa(deviceactiveDTO.getUa());
        retargetingEntity.setAppKey(deviceactiveDTO.getAppKey());

        retargetingEntity.setAttributionType(attributionType.getCode());

        retargetingEntity.setBiChannel(Util.getBiChannel(deviceactiveDTO.getPlatform(), deviceactiveDTO.getChannel(), deviceactiveDTO.getSubChan()));
        // Each new retargeting record starts with the re-attribution upload flag turned off.
        retargetingEntity.setReAttributionUpload(Boolean.FALSE);
        retargetingEntity.setClientVersion(deviceactiveDTO.getClientVersion());
        //流失时间
        retargetingEntity.setReAttributionLostSeconds(retargetingSeconds);

        //重拉模式完成重新归因回传，调整此状态。
        retargetingEntity.setRetargetingAttribution(Boolean.FALSE);

        //获取联运重拉锁
        String retargetingLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                CacheKey.RedisKeyPrefix.RETARGETING_LOCK, projectId, appKey, deviceactiveDTO.getDeviceId()
        );
        String retargetingLockValue = Util.generateUUIDWithoutHyphen();
        Boolean lockSuccess = cacheManager.tryGetDistributedLock(retargetingLockKey, retargetingLockValue);
        // Only one retargeting pass per project, app key and device may run at a time; a caller
        // that cannot take the lock gets null and nothing is built, saved or logged for this
        // activation.
        if (!lockSuccess) {
            return null;
        }
        try {
            //获取联运渠道信息
            ProjectChannel unionChannelInfo = getUnionChannel(projectId, retargetingEntity.getBiChannel());

            LastClickInfo lastClickInfo = new LastClickInfo();
            lastClickInfo.setHasClick(Boolean.FALSE);
            // The Android adid is worked out from imei, oaid, android id and device id whether or
            // not a click is found.
            retargetingEntity.setAdid(DeviceInfoUtil.getAndroidAdid(
                    deviceactiveDTO.getImei(), deviceactiveDTO.getOaid(), deviceactiveDTO.getAndroidId(), deviceactiveDTO.getDeviceId()));
            //#采用 截止目前时间为本次到达时间前期全量联运渠道用户，使用即时归因逻辑，接受 归因窗口的点击作为最后点击
            lastClickInfo = getUnionChannelClickInfo(deviceactiveDTO, unionChannelInfo);
            // The match source is copied before the click check; the organic branches below
            // overwrite it with an empty string when no click was accepted.
            retargetingEntity.setAttributionDeviceInfo(lastClickInfo.getAttributionDeviceInfo());

            // A click branch needs hasClick to be true and then reads the click entity, so the
            // click lookup must always set the click entity whenever it reports a click.
            if (lastClickInfo != null && lastClickInfo.getHasClick()) {
                TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(lastClickInfo.getClickEntity().getTrack_id());

                if (lastClickInfo.getClickEntity().getTs() != null) {
                    retargetingEntity.setClickTime(DateUtil.zoneFormat(lastClickInfo.getClickEntity().getTs(), Constant.DEFAULT_TIMEZONE,DateUtil.DTF_DATETIME));
                    retargetingEntity.setClickTs(lastClickInfo.getClickEntity().getTs());
                }
                // 直接使用clickEntity信息
                retargetingEntity.setMedia(lastClickInfo.getClickEntity().getMedia());
                if (trackInfo != null) {
                    retargetingEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
                }
                retargetingEntity.setNetworkname(lastClickInfo.getClickEntity().getNetworkname());
                retargetingEntity.setAccount_id(lastClickInfo.getClickEntity().getAccount_id());
                retargetingEntity.setTracker(getMobileMediaTrackerMd5(lastClickInfo.getClickEntity().getTrack_id(), lastClickInfo.getClickEntity().getNetworkname(),
                        lastClickInfo.getClickEntity().getCampaign_id(), lastClickInfo.getClickEntity().getCampaign_name(), lastClickInfo.getClickEntity().getAdgroup_id(),
                        lastClickInfo.getClickEntity().getAdgroup_name(), lastClickInfo.getClickEntity().getCreative_id(), lastClickInfo.getClickEntity().getCreative_name()));

                // The tracker name is written as "name:id" when either part exists, so a missing
                // part shows up as the text "null", for example "null:42".
                if (StringUtils.hasText(lastClickInfo.getClickEntity().getTrack_name()) || lastClickInfo.getClickEntity().getTrack_id() != null) {
                    retargetingEntity.setTrackername(lastClickInfo.getClickEntity().getTrack_name() + ":" + lastClickInfo.getClickEntity().getTrack_id());
                }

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

				if (lastClickInfo.getClickEntity().getTrack_id() != null) {
                    retargetingEntity.setTrack_id(lastClickInfo.getClickEntity().getTrack_id().toString());
                }
                retargetingEntity.setTrack_name(lastClickInfo.getClickEntity().getTrack_name());

                if (lastClickInfo.getClickEntity().getLogId() != null) {
                    retargetingEntity.setClickLogId(lastClickInfo.getClickEntity().getLogId().toString());

                }

                retargetingEntity.setPhoto_id(lastClickInfo.getClickEntity().getPhotoid());
                retargetingEntity.setElement_info(lastClickInfo.getClickEntity().getElement_info());

                retargetingEntity.setClick_id(lastClickInfo.getClickEntity().getClick_id());
                retargetingEntity.setCreative_components_info(lastClickInfo.getClickEntity().getCreative_components_info());

            } else if (MediaEnum.ORGANIC.getCode().equals(unionChannelInfo.getOrganicAffiliation())) {
                retargetingEntity.setMedia(MediaEnum.ORGANIC.getCode());
                retargetingEntity.setNetworkname(MediaEnum.ORGANIC.getCode());
                retargetingEntity.setTracker(getOrganicTrackerMd5(MediaEnum.ORGANIC.getCode()));
                retargetingEntity.setAttributionDeviceInfo("");

            } else {
                // 联运未归因到渠道，属于联运自然量
                retargetingEntity.setMedia(MediaEnum.UNION_CHANNEL_ORGANIC.getCode());
                retargetingEntity.setNetworkname(MediaEnum.UNION_CHANNEL_ORGANIC.getCode());
                retargetingEntity.setTracker(getOrganicTrackerMd5(MediaEnum.UNION_CHANNEL_ORGANIC.getCode()));
                retargetingEntity.setAttributionDeviceInfo("");
            }

            //重拉模式完成开关打开并且开启有效， 增加归因信息到尾段，作为回传重新归因信息

            if (lastClickInfo.getHasClick()) {
                //获取点击的渠道信息
                TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(lastClickInfo.getClickEntity().getTrack_id());

                if (trackInfo != null) {

                    // The window is read only when the app has retargeting attribution turned on,
                    // so an app with it turned off always keeps the FALSE set earlier and goes to
                    // the expired-data log.
                    if (isAppRetargetingAttributionOpen(deviceactiveDTO.getAppKey())) {

                        Integer retargetingAttributionWindow = getAppRetargetingAttributionWindow(deviceactiveDTO.getAppKey());

                        // 流失秒数 大于等于 重回归因窗口 并且 开启重归因 并且 在点击的渠道开启的情况下，回传重新归因
                        Boolean retargetingAttributionState = (retargetingSeconds >= retargetingAttributionWindow) && Boolean.TRUE.equals(trackInfo.getRetargetingAttributionState());
                        retargetingEntity.setRetargetingAttribution(retargetingAttributionState);
                    }
                }

            }

            // 如果重拉模式完成重新归因重新开启，那么需要进行重新归因，忽略本次回传
            if (Boolean.TRUE.equals(retargetingEntity.getRetargetingAttribution())) {

                // Switching the type to re-attribution before the save means the stored record,
                // the cache and the new-device log all carry the re-attribution code instead of
                // the type that was passed in.
                retargetingEntity.setAttributionType(AttributionTypeEnum.RE_ATTRIBUTION.getCode());
                // The same id as the earlier attribution is used, so this save replaces that
                // device's stored Android attribution record.
                dynamicMongoTemplate.save(projectId, retargetingEntity, MongoTableEnum.ANDROID_ATTRIBUTION.getName());
                //缓存归因信息，7天
                cacheAttributionDeviceInfo(projectId, retargetingEntity, 604800000L);
                //重新归因后，记录打底的表
                biLogManager.writeBiLogAdnewdevice(retargetingEntity,deviceactiveDTO);
                log.info("[unionChannelRetargeting] retargeting attribution success,projectId={},deviceId={},retargetingInfo={},attributionInfo={}",
                        deviceactiveDTO.getProjectId(), deviceactiveDTO.getDeviceId(), retargetingEntity, attributionEntity);

            } else {
                //写入联运渠道回传的过期数据表
                biLogManager.writeBiLogAdretargeting(retargetingEntity,deviceactiveDTO);
                log.info("[unionChannelRetargeting] retargeting success,projectId={},deviceId={},retargetingInfo={},attributionInfo={}",
                        deviceactiveDTO.getProjectId(), deviceactiveDTO.getDeviceId(), retargetingEntity, attributionEntity);
            }

        } catch (Exception e) {
            // Any failure inside the locked section, checked or not, reaches the caller as an
            // unchecked RuntimeException wrapping the cause, after the finally block has released
            // the lock.
            throw new RuntimeException(e);
        } finally {
            // The lock is released with the same random value it was taken with, so every path out
            // of the try block, including the rethrown exception, frees it.
            cacheManager.releaseDistributedLock(retargetingLockKey, retargetingLockValue);
        }

        return retargetingEntity;
    }

    /**
     * 最后点击归因
     * @param deviceactiveDTO 激活数据
     * @param isBooking 预约点击
     * @return
     */
    public LastClickInfo lastClickAttribution(DeviceactiveDTO deviceactiveDTO, Boolean isBooking, Boolean isSearch) {
        //最后点击归因，使用基于设备id匹配优先，ip + ua 匹配其次。
        LastClickInfo lastClickInfo = new LastClickInfo();
        // Starting with hasClick FALSE means the caller always gets a result object; with no valid
        // match it carries no click entity and no match source.
        lastClickInfo.setHasClick(Boolean.FALSE);
        String projectId = deviceactiveDTO.getProjectId();
        String appKey = deviceactiveDTO.getAppKey();
        int eventTimestamp = Integer.parseInt(deviceactiveDTO.getReceiveTime());
        Integer platform = Integer.valueOf(deviceactiveDTO.getPlatform());

        MongoTableEnum mongoTable;
        if (PlatformEnum.IOS.getCode().equals(platform)) {
            // Booking activations are matched against the booking click tables; Harmony has a
            // single click table whatever isBooking is.
            mongoTable = (isBooking ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK);
            //[先idfa 匹配,在caid1，caid2匹配。没有匹配到再ipua匹配]
            // ios匹配顺序， idfa(排除 00000000-0000-0000-0000-000000000000)，caid1,caid2,ipua
            if (StringUtils.hasText(deviceactiveDTO.getIdfa()) &&
                    !"00000000-0000-0000-0000-000000000000".equals(deviceactiveDTO.getIdfa())) {

                ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.IDFA,
                        deviceactiveDTO.getIdfa(), eventTimestamp, mongoTable,isSearch);

                // A click found by id lookup still has to pass the project's per-media time check
                // against the activation time; if it fails, the next id in order is tried.
                lastClickInfo.setHasClick(clickEntity != null && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
                if (lastClickInfo.getHasClick()) {
                    lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.IDFA.getField());
                    lastClickInfo.setClickEntity(clickEntity);
                }
            }
            //其次 采用caid1 是否能匹配到点击
            if (!lastClickInfo.getHasClick() && StringUtils.hasText(deviceactiveDTO.getCaid1())) {
                ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.CAID1,
                        deviceactiveDTO.getCaid1(), eventTimestamp, mongoTable,isSearch);

                lastClickInfo.setHasClick(clickEntity != null && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
                if (lastClickInfo.getHasClick()) {
                    lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.CAID1.getField());
                    lastClickInfo.setClickEntity(clickEntity);
                }
            }

            if (!lastClickInfo.getHasClick() && StringUtils.hasText(deviceactiveDTO.getCaid2())) {
                ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.CAID2,
                        deviceactiveDTO.getCaid2(), eventTimestamp, mongoTable,isSearch);

                lastClickInfo.setHasClick(clickEntity != null && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
                if (lastClickInfo.getHasClick()) {
                    lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.CAID2.getField());
                    lastClickInfo.setClickEntity(clickEntity);
                }
            }

        } else if (PlatformEnum.HARMONY.getCode().equals(platform)) {
            mongoTable = MongoTableEnum.HARMONY_CLICK;
            //匹配顺序：oaid > ipua
            if (StringUtils.hasText(deviceactiveDTO.getOaid()) &&
                    !"00000000-0000-0000-0000-000000000000".equals(deviceactiveDTO.getOaid())) {

                ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.OAID,
                        deviceactiveDTO.getOaid(), eventTimestamp, mongoTable,isSearch);

                lastClickInfo.setHasClick(clickEntity != null && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
                if (lastClickInfo.getHasClick()) {
                    lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.OAID.getField());
                    lastClickInfo.setClickEntity(clickEntity);
                }
            }

        } else {
            // 匹配顺序 imei>oaid>androidid>ipua
            mongoTable = (isBooking ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK);
            if (StringUtils.hasText(deviceactiveDTO.getImei())) {
                ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.IMEI,
                        deviceactiveDTO.getImei(), eventTimestamp, mongoTable,isSearch);

                lastClickInfo.setHasClick(clickEntity != null && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
                if (lastClickInfo.getHasClick()) {
                    lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.IMEI.getField());
                    lastClickInfo.setClickEntity(clickEntity);
                }
            }

            if (!lastClickInfo.getHasClick() && StringUtils.hasText(deviceactiveDTO.getOaid()) &&
                    !"00000000-0000-0000-0000-000000000000".equals(deviceactiveDTO.getOaid())) {

                ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.OAID,
                        deviceactiveDTO.getOaid(), eventTimestamp, mongoTable,isSearch);
                //判断有效时间点击
                lastClickInfo.setHasClick(clickEntity != null && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
                if (lastClickInfo.getHasClick()) {
                    lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.OAID.getField());
                    lastClickInfo.setClickEntity(clickEntity);
                }
            }

            // An all-zero android id is skipped for the same reason, and the check is made against
            // the 16-character zero form.
            if (!lastClickInfo.getHasClick() && StringUtils.hasText(deviceactiveDTO.getAndroidId())
                    && !"0000000000000000".equals(deviceactiveDTO.getAndroidId())) {

                ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.ANDROIDID,
                        deviceactiveDTO.getAndroidId(), eventTimestamp, mongoTable,isSearch);
                //判断有效时间点击
                lastClickInfo.setHasClick(clickEntity != null && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
                if (lastClickInfo.getHasClick()) {
                    lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.ANDROIDID.getField());
                    lastClickInfo.setClickEntity(clickEntity);
                }
            }
        }

        // IP plus UA is the last resort for every platform and is only tried when no device id
        // gave a valid click, since many devices can share one address and agent.
        if (!lastClickInfo.getHasClick()) {
            //尝试ipua做匹配
            String ipUa = DeviceInfoUtil.getIpUa(deviceactiveDTO.getClientIp(), deviceactiveDTO.getUa());

            ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.IPUA,
                    ipUa, eventTimestamp, mongoTable,isSearch);
            // 验证时间有效性
            lastClickInfo.setHasClick(clickEntity != null && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
            if (lastClickInfo.getHasClick()) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.IPUA.getField());
                lastClickInfo.setClickEntity(clickEntity);
            }
        }
        return lastClickInfo;
    }


}
