package com.fennolor.keel.bi.advtracking.media.manager;
import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AttributionTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.DeviceInfoEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.UnionChannelAttributionType;
import com.fennolor.keel.bi.advtracking.db.accessor.TrackInfoAccessor;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ClickEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.PcAttributionEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.PcClickEntity;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.UnionChannelTrackingProcess;
import com.fennolor.keel.bi.advtracking.model.LastClickInfo;
import com.fennolor.keel.bi.advtracking.model.ProjectChannel;
import com.fennolor.keel.bi.advtracking.model.TrackInfo;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.IpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.SpringContextUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
     * 广告投放(jh,高德等)归因
     *
     * @param deviceactiveDTO
     * @return
     */
    public LastClickInfo cpaLastClickAttribution(DeviceactiveDTO deviceactiveDTO) {
        LastClickInfo lastClickInfo = new LastClickInfo();
        lastClickInfo.setHasClick(Boolean.FALSE);
        String projectId = deviceactiveDTO.getProjectId();
        String appKey = deviceactiveDTO.getAppKey();
        // getReceiveTime must be a decimal integer string. A null or non-numeric value throws
        // NumberFormatException before any lookup is made.
        int eventTimestamp = Integer.parseInt(deviceactiveDTO.getReceiveTime());
        // getPlatform must be numeric for the same reason; the platform narrows the click lookup.
        Integer platform = Integer.valueOf(deviceactiveDTO.getPlatform());
        MongoTableEnum mongoTable = MongoTableEnum.CPA_CLICK;
        // IDFA is tried first, and the all-zero IDFA is treated as absent. Lookups then fall
        // through CAID1, CAID2 and finally IP+UA. The first identifier whose click passes
        // validClick wins, and later identifiers are not queried.
        if (StringUtils.hasText(deviceactiveDTO.getIdfa())
                && !"00000000-0000-0000-0000-000000000000".equals(deviceactiveDTO.getIdfa())
        ) {
            ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.IDFA,
                    deviceactiveDTO.getIdfa(), eventTimestamp, mongoTable);
            lastClickInfo.setHasClick(clickEntity != null
                    && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
            if (lastClickInfo.getHasClick()) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.IDFA.getField());
                lastClickInfo.setClickEntity(clickEntity);
            }
        }

        // Each later step runs only while no valid click has been found. A click that is found but
        // rejected by validClick still lets the next identifier be tried.
        if (!lastClickInfo.getHasClick()
                && StringUtils.hasText(deviceactiveDTO.getCaid1())) {
            ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.CAID1,
                    deviceactiveDTO.getCaid1(), eventTimestamp, mongoTable);
            lastClickInfo.setHasClick(clickEntity != null
                    && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
            if (lastClickInfo.getHasClick()) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.CAID1.getField());
                lastClickInfo.setClickEntity(clickEntity);
            }
        }

        if (!lastClickInfo.getHasClick()
                && StringUtils.hasText(deviceactiveDTO.getCaid2())) {
            ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.CAID2,
                    deviceactiveDTO.getCaid2(), eventTimestamp, mongoTable);
            lastClickInfo.setHasClick(clickEntity != null
                    && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
            if (lastClickInfo.getHasClick()) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.CAID2.getField());
                lastClickInfo.setClickEntity(clickEntity);
            }
        }

        // IP+UA is always tried as the last resort, with no check that the client IP or UA is
        // present. What happens when they are empty depends on DeviceInfoUtil.getIpUa.
        if (!lastClickInfo.getHasClick()) {
            String ipUa = DeviceInfoUtil.getIpUa(deviceactiveDTO.getClientIp(), deviceactiveDTO.getUa());
            ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.IPUA,
                    ipUa, eventTimestamp, mongoTable);
            lastClickInfo.setHasClick(clickEntity != null
                    && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
            if (lastClickInfo.getHasClick()) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.IPUA.getField());
                lastClickInfo.setClickEntity(clickEntity);
            }
        }
        return lastClickInfo;
    }


    /**
     * 渠道点击归因
     *
     * @param deviceactiveDTO
     * @param unionChannelInfo
     * @return
     */
    public LastClickInfo getUnionChannelClickInfo(DeviceactiveDTO deviceactiveDTO, ProjectChannel unionChannelInfo) {
        LastClickInfo lastClickInfo = new LastClickInfo();
        lastClickInfo.setHasClick(Boolean.FALSE);
        // A missing channel config, or an attributionType that fromValue cannot map, returns
        // hasClick=false rather than failing.
        if(unionChannelInfo == null){
            return lastClickInfo;
        }

        UnionChannelAttributionType ucAttributionType = UnionChannelAttributionType.fromValue(unionChannelInfo.getAttributionType());
        if(ucAttributionType == null){
            return lastClickInfo;
        }

        switch (ucAttributionType) {
            case LAST_CLICK:
                return unionLastClickAttribution(deviceactiveDTO, unionChannelInfo.getMediaPlatformCode());
            case API:
                // For API attribution, the mediaPlatformCode is used as the Spring bean name, and
                // that bean must implement UnionChannelTrackingProcess or the cast fails.
                UnionChannelTrackingProcess unionChannelTrackingProcess = (UnionChannelTrackingProcess) SpringContextUtil.getBean(unionChannelInfo.getMediaPlatformCode());
                return unionChannelTrackingProcess.getAttributionInfo(deviceactiveDTO);
        }
        // Reached only for enum constants not handled in the switch; the result is "no click".
        return lastClickInfo;
    }

    /**
     * 渠道归因(oppo,vivo等)
     *
     * @param deviceactiveDTO
     * @return
     */
    public LastClickInfo unionLastClickAttribution(DeviceactiveDTO deviceactiveDTO, String clickMedia) {
        LastClickInfo lastClickInfo = new LastClickInfo();
        lastClickInfo.setHasClick(Boolean.FALSE);
        String projectId = deviceactiveDTO.getProjectId();
        String appKey = deviceactiveDTO.getAppKey();
        int eventTimestamp = Integer.parseInt(deviceactiveDTO.getReceiveTime());
        MongoTableEnum mongoTable = MongoTableEnum.ANDROID_UNION_CLICK;

        // Order for channels: IMEI, then OAID (the all-zero OAID is treated as absent), then
        // IP+UA. Only clicks from clickMedia in the Android union click table are considered.
        if (StringUtils.hasText(deviceactiveDTO.getImei())) {
            ClickEntity clickEntity = getUnionChanelClickByDeviceInfo(projectId, DeviceInfoEnum.IMEI,
                    deviceactiveDTO.getImei(), eventTimestamp, mongoTable, clickMedia);
            lastClickInfo.setHasClick(clickEntity != null
                    && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
            if (lastClickInfo.getHasClick()) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.IMEI.getField());
                lastClickInfo.setClickEntity(clickEntity);
            }
        }

        if (!lastClickInfo.getHasClick()
                && StringUtils.hasText(deviceactiveDTO.getOaid())
                && !"00000000-0000-0000-0000-000000000000".equals(deviceactiveDTO.getOaid())) {
            ClickEntity clickEntity = getUnionChanelClickByDeviceInfo(projectId, DeviceInfoEnum.OAID,
                    deviceactiveDTO.getOaid(), eventTimestamp, mongoTable, clickMedia);
            lastClickInfo.setHasClick(clickEntity != null
                    && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
            if (lastClickInfo.getHasClick()) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.OAID.getField());
                lastClickInfo.setClickEntity(clickEntity);
            }
        }

        if (!lastClickInfo.getHasClick()) {
            String ipUa = DeviceInfoUtil.getIpUa(deviceactiveDTO.getClientIp(), deviceactiveDTO.getUa());
            ClickEntity clickEntity = getUnionChanelClickByDeviceInfo(projectId, DeviceInfoEnum.IPUA,
                    ipUa, eventTimestamp, mongoTable, clickMedia);
            lastClickInfo.setHasClick(clickEntity != null
                    && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
            if (lastClickInfo.getHasClick()) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.IPUA.getField());
                lastClickInfo.setClickEntity(clickEntity);
            }
        }
        return lastClickInfo;
    }

    /**
     * PC事件归因
     *
     * @param zlEventDto
     * @param attributionType 归因类型
     * @param attributionId
     * @param reAttributionLostSeconds 二次归因时间
     * @return 归因结果；未抢到redis分布式锁时返回null
     */
    public PcAttributionEntity pcAttribution(ZlinappeventDTO zlEventDto, AttributionTypeEnum attributionType, String attributionId, Integer reAttributionLostSeconds) {
        PcAttributionEntity pcAttributionEntity = new PcAttributionEntity();
        pcAttributionEntity.setId(attributionId);
        // receiveTime is used for installTs, installTime and the cache recheck. A non-numeric
        // value throws before the lock is taken.
        int receiveTime = Integer.parseInt(zlEventDto.getReceiveTime());
        pcAttributionEntity.setInstallTime(DateUtil.zoneFormat(receiveTime
                , zlEventDto.getDTimezone(), DateUtil.DTF_DATETIME));
        pcAttributionEntity.setInstallTs(receiveTime);
        pcAttributionEntity.setProjectId(zlEventDto.getProjectId());
        pcAttributionEntity.setPlatform(PlatformEnum.PC.getCode());
        pcAttributionEntity.setChannel(zlEventDto.getChannel());
        pcAttributionEntity.setSubChan(zlEventDto.getSubChan());
        pcAttributionEntity.setDeviceId(zlEventDto.getDeviceId());
        pcAttributionEntity.setClidMd5(zlEventDto.getPcAdid());
        pcAttributionEntity.setDeviceTimezone(zlEventDto.getDTimezone());
        pcAttributionEntity.setOsVersion(zlEventDto.getDeviceSystem());
        pcAttributionEntity.setDeviceType(zlEventDto.getDeviceModel());
        pcAttributionEntity.setIp(zlEventDto.getClientIp());
        pcAttributionEntity.setCountry(IpUtil.getCountryCodeByIp(zlEventDto.getClientIp()));
        pcAttributionEntity.setUa(zlEventDto.getUa());
        pcAttributionEntity.setAppKey(zlEventDto.getAdAppid());
        pcAttributionEntity.setAttributionDeviceInfo(DeviceInfoEnum.CLIDMD5.getField());
        pcAttributionEntity.setAttributionType(attributionType.getCode());
        pcAttributionEntity.setBiChannel(Util.getBiChannel(zlEventDto.getPlatform(),zlEventDto.getChannel(),zlEventDto.getSubChan()));
        pcAttributionEntity.setReAttributionUpload(Boolean.FALSE);//默认非补传
        pcAttributionEntity.setReAttributionLostSeconds(reAttributionLostSeconds);


        // The lock key has no release tied to a timeout here, so how long it is held after a crash
        // depends on tryGetDistributedLock.
        String attributionLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_LOCK, zlEventDto.getProjectId(), zlEventDto.getAdAppid(), zlEventDto.getDeviceId());
        String attributionLockValue = Util.generateUUIDWithoutHyphen();
        // Lock and cache keys share the projectId, adAppid and deviceId parts, so concurrent
        // events from one device run attribution one at a time. A losing caller gets null and must
        // treat that as "not processed" rather than as organic.
        Boolean lockSuccess = cacheManager.tryGetDistributedLock(attributionLockKey, attributionLockValue);
        if (!lockSuccess) { //抢不到锁的线程直接返回不处理
            return null;
        }

        //拿到锁的线程开始处理
        try {
            //redis检查是否已有归因
            String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, zlEventDto.getProjectId(), zlEventDto.getAdAppid(), zlEventDto.getDeviceId());
            String attributionInfo = cacheManager.getString(attributionRedisKey);
            if (StringUtils.hasText(attributionInfo)) {
                PcAttributionEntity doubleCheckPcAttributionEntity = JsonUtil.jsonToObject(attributionInfo, PcAttributionEntity.class);
                // A cached attribution is reused only when doubleCheckAttributionInfo accepts its
                // installTs against this event's receiveTime. Otherwise the device is attributed
                // again and the cache entry is overwritten at the end.
                if (doubleCheckPcAttributionEntity != null && doubleCheckAttributionInfo(doubleCheckPcAttributionEntity.getInstallTs(), receiveTime)) {
                    return doubleCheckPcAttributionEntity; // redis归因信息合法，直接使用
                }
            }

            PcClickEntity pcClickEntity = null;
            boolean hasClickEvent = Boolean.FALSE;
            // 带归因,且点击时间早于激活时间,且在点击有效期内
            if (StringUtils.hasText(zlEventDto.getPcAdid())) {
                // The click must be strictly earlier than the event's eventTime; a click with an
                // equal timestamp is not matched. Note that this uses eventTime, while installTs
                // and the cache check use receiveTime.
                Query pcClickQuery = new Query(Criteria.where("clidMd5").is(zlEventDto.getPcAdid()).and("clickTs").lt(Integer.valueOf(zlEventDto.getEventTime())));
                pcClickEntity = dynamicMongoTemplate.findOne(zlEventDto.getProjectId(), pcClickQuery, PcClickEntity.class, MongoTableEnum.PC_CLICK.getName());
                // Validity is judged against eventTime as well. A click that is found but fails
                // validClick leaves hasClickEvent false, so the device falls back to organic.
                hasClickEvent = (pcClickEntity != null) && validClick(zlEventDto.getProjectId(), zlEventDto.getAdAppid(), pcClickEntity.getMedia(), pcClickEntity.getClickTs(),
                        Integer.parseInt(zlEventDto.getEventTime()));
            }

            //有点击,无点击的都记录至数据库
            if (!hasClickEvent) {
                //无点击,记为自然量
                pcAttributionEntity.setMedia(MediaEnum.ORGANIC.getCode());
                pcAttributionEntity.setMediaName(MediaEnum.ORGANIC.getCode());
                pcAttributionEntity.setTracker(getOrganicTrackerMd5(pcAttributionEntity.getMediaName()));

            } else {
                //归因
                pcAttributionEntity.setMedia(pcClickEntity.getMedia());
                pcAttributionEntity.setMediaName(pcClickEntity.getMediaName());
                pcAttributionEntity.setClickTime(pcClickEntity.getClickTime());
                pcAttributionEntity.setClickTs(pcClickEntity.getClickTs());
                pcAttributionEntity.setClickId(pcClickEntity.getClickId());
                pcAttributionEntity.setPromotionUrl(pcClickEntity.getPromotionUrl());
                pcAttributionEntity.setExtra(pcClickEntity.getExtra());
                // clickLogId takes priority; logId is used only when clickLogId is null. When both
                // are null, clickLogId stays unset.
                if (pcClickEntity.getClickLogId() != null) {
                    pcAttributionEntity.setClickLogId(pcClickEntity.getClickLogId().toString());
                } else if (pcClickEntity.getLogId() != null) {
                    pcAttributionEntity.setClickLogId(pcClickEntity.getLogId().toString());
                }
                pcAttributionEntity.setAttributionDeviceInfo(DeviceInfoEnum.CLIDMD5.getField());
                // This is the fallback tracker, built from mediaName alone. It is replaced at line
                // 302 when the click has a track id and the track info exists.
                pcAttributionEntity.setTracker(getPcMediaTrackerMd5(pcAttributionEntity.getMediaName(), "", "", ""));
                if (pcClickEntity.getTrack_id() != null) {
                    TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(pcClickEntity.getTrack_id());
                    if (trackInfo != null) {
                        // Click time and timestamp are taken from ts, formatted in the default
                        // timezone, only when track info exists. Otherwise clickTime and clickTs
                        // stay as copied from the click at lines 279-280.
                        if (pcClickEntity.getTs() != null) {
                            pcAttributionEntity.setClickTime(DateUtil.zoneFormat(pcClickEntity.getTs().intValue(), Constant.DEFAULT_TIMEZONE.intValue()
                                    , DateUtil.DTF_DATETIME));
                            pcAttributionEntity.setClickTs(pcClickEntity.getTs());
                        }
                        pcAttributionEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
                        pcAttributionEntity.setNetworkname(pcClickEntity.getNetworkname());
                        pcAttributionEntity.setAccount_id(pcClickEntity.getAccount_id());
                        pcAttributionEntity.setTracker(getPcMediaTrackerMd5(pcClickEntity.getNetworkname(), pcClickEntity.getCampaign_id(), pcClickEntity.getAdgroup_id(), pcClickEntity.getCreative_id()));
                        pcAttributionEntity.setTrackername(pcClickEntity.getTrack_name() + ":" + pcClickEntity.getTrack_id());
                        pcAttributionEntity.setCampaign_id(pcClickEntity.getCampaign_id());
                        pcAttributionEntity.setCampaign_name(pcClickEntity.getCampaign_name());
                        pcAttributionEntity.setAdgroup_id(pcClickEntity.getAdgroup_id());
                        pcAttributionEntity.setAdgroup_name(pcClickEntity.getAdgroup_name());
                        pcAttributionEntity.setCreative_id(pcClickEntity.getCreative_id());
                        pcAttributionEntity.setCreative_name(pcClickEntity.getCreative_name());
                        pcAttributionEntity.setCallback(pcClickEntity.getCallback());
                        pcAttributionEntity.setTrack_id(pcClickEntity.getTrack_id().toString());
                        pcAttributionEntity.setTrack_name(pcClickEntity.getTrack_name());
                    }
                }
            }
            // The attribution id is set by the caller, so saving with the same attributionId
            // replaces the earlier document in PC_ATTRIBUTION.
            dynamicMongoTemplate.save(zlEventDto.getProjectId(), pcAttributionEntity, MongoTableEnum.PC_ATTRIBUTION.getName());
            // The cache entry is written only after the Mongo save, so a failed save leaves no
            // cached attribution and the next event retries. The TTL argument 604800000 is 7 days
            // if read as milliseconds; its unit depends on CacheManager.setString.
            cacheManager.setString(attributionRedisKey, 604800000L, JsonUtil.objectToJson(pcAttributionEntity));
            log.info("[pcAttribution] pc attribution success,projectId={},deviceId={},attributionInfo={}",
                    zlEventDto.getProjectId(), zlEventDto.getDeviceId(), pcAttributionEntity);

            biLogManager.writeBiLogAdevent(pcAttributionEntity);
        } catch (Exception e) {
            // Checked exceptions from save, cache or BI logging are rethrown unchecked. Once the
            // save has succeeded, a later failure still leaves the Mongo record in place, and the
            // caller gets an exception instead of a result.
            throw new RuntimeException(e);
        } finally {
            // The lock is released with the same random value it was taken with, so only the
            // holder's own lock is released. This runs on every path, including the early return
            // of a cached attribution.
            cacheManager.releaseDistributedLock(attributionLockKey, attributionLockValue);
        }
        return pcAttributionEntity;
    }

}
