/*
 * Processes one steplogreport record on a worker thread. It works out how the device should be
 * attributed and creates, reuses or retargets an attribution record. Under a per-device
 * distributed lock it stamps the new-device time, writes the BI new-device log and queues install
 * and register conversion uploads to the ad media. It then records login time, client version and
 * user attribution. The only entry point is run, and every collaborator is fetched through
 * SpringContextUtil when a handler is constructed, so the Spring context must be ready before any
 * handler is created.
 */
package com.fennolor.keel.bi.advtracking.log.handler;

import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AttributionTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaCategory;
import com.fennolor.keel.bi.advtracking.constant.enumeration.FennolorEventEnum;
import com.fennolor.keel.bi.advtracking.db.accessor.TrackInfoAccessor;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionEntity;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.media.manager.ConversionManager;
import com.fennolor.keel.bi.advtracking.media.upload.ConversionUploadTask;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.TrackInfo;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.SpringContextUtil;
import com.fennolor.keel.bi.advtracking.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.StringUtils;

/**
 * steplogreport日志处理
 **/
public class SteplogreportLogHandler implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(SteplogreportLogHandler.class);

    /**
     * steplogreport打点对应的日志记录
     */
    DeviceactiveDTO steplogreportDTO;
    /**
     * Pool that runs install conversion uploads as soon as they are submitted.
     */
    final ThreadPoolExecutor taskExecutor = (ThreadPoolExecutor) SpringContextUtil.getBean("taskExecutor");
    /**
     * Pool that runs register conversion uploads after the delay that ConversionManager supplies.
     */
    final ScheduledThreadPoolExecutor scheduledTaskExecutor = (ScheduledThreadPoolExecutor) SpringContextUtil.getBean("scheduledTaskExecutor");
    /**
     * These lookups run inside the constructor, so each handler instance holds its own references
     * and does no lookup while run executes.
     */
    final BiLogManager biLogManager = SpringContextUtil.getBean(BiLogManager.class);
    final AttributionManager attributionManager = SpringContextUtil.getBean(AttributionManager.class);
    final CacheManager cacheManager = SpringContextUtil.getBean(CacheManager.class);
    final TrackInfoAccessor trackInfoAccessor = SpringContextUtil.getBean(TrackInfoAccessor.class);
    final ConversionManager conversionManager = SpringContextUtil.getBean(ConversionManager.class);

    /**
     * Each handler is built for one log record, and run reads every input from that record.
     */
    public SteplogreportLogHandler(DeviceactiveDTO steplogreportDTO) {
        this.steplogreportDTO = steplogreportDTO;
    }

    /**
     * Every exception is caught and logged, so a bad record never escapes run. The finally block
     * clears the MDC traceId so that a pooled thread does not carry it into its next task.
     */
    @Override
    public void run() {
        try {
            // 为本次处理生成traceId
            MDC.put("traceId", Util.generateUUIDWithoutHyphen());
            // The derived channel drives the union-channel check. It is also compared later with
            // the channel stored on the attribution record.
            String biChannel = Util.getBiChannel(steplogreportDTO.getPlatform(), steplogreportDTO.getChannel(), steplogreportDTO.getSubChan());
            // When true, every attribution and retargeting call below uses its union-channel
            // variant.
            boolean isUnionChannel = attributionManager.isUnionChannel(steplogreportDTO.getProjectId(), biChannel);
            //获取归因信息(新设备归因或今日新增归因)
            AttributionEntity newDeviceAttribution = attributionManager.getAttributionInfo(steplogreportDTO.getProjectId(), steplogreportDTO.getAppKey(), steplogreportDTO.getPlatform(),
                    steplogreportDTO.getDeviceId(), steplogreportDTO.getImei(), steplogreportDTO.getOaid(), steplogreportDTO.getAndroidId(), steplogreportDTO.getIdfa(), steplogreportDTO.getCaid1(), steplogreportDTO.getCaid2());
            // The returned type picks the switch branch. The type is checked again later, when the
            // code decides whether to skip uploads and whether the install upload goes out at
            // once.
            AttributionTypeEnum newDeviceAttributionType = attributionManager.checkAttributionInfo(newDeviceAttribution, steplogreportDTO, biChannel, isUnionChannel);
            // Stays 0 unless an existing record supplies a value, and is then handed to the
            // attribution call.
            int reAttributionLostSeconds = 0;
            // 跳出此块时不做新设备处理，直接更新登录信息
            newDevice:
            {
                // The two attribution case groups run the same code. They replace the record and
                // then fall through to the locked new-device step. UPLOAD_INSTALL_ONLY keeps the
                // record it found and also goes to that step. RETARGETING and every other type
                // leave the block and go straight to the login update.
                switch (newDeviceAttributionType) {
                    case ATTRIBUTION_NEW_DEVICE:
                    case RE_ATTRIBUTION_CONDITIONED_UPLOAD: {
                        // Both stay null when no record was found and are passed to the
                        // attribution call as they are.
                        String attributionId = null;
                        Integer lastAttributionTs = null;
                        if (newDeviceAttribution != null) {
                            //沿用已有归因信息
                            attributionId = newDeviceAttribution.getId();
                            reAttributionLostSeconds = newDeviceAttribution.getReAttributionLostSeconds();
                            lastAttributionTs = newDeviceAttribution.getInstallTs();
                        }
                        // The union-channel variant receives no previous install time.
                        if (isUnionChannel) {
                            newDeviceAttribution = attributionManager.unionChannelAttribution(steplogreportDTO, newDeviceAttributionType, attributionId, reAttributionLostSeconds);
                        } else {
                            newDeviceAttribution = attributionManager.attribution(steplogreportDTO, newDeviceAttributionType, attributionId, reAttributionLostSeconds, lastAttributionTs);
                        }
                        break;
                    }
                    // Retargeting never reaches the locked new-device step. Any uploads it makes
                    // happen here under its own lock, and then the branch jumps to the login
                    // update.
                    case RETARGETING: {
                        if (newDeviceAttribution != null) {
                            AttributionEntity retargetingAttribution;
                            if (isUnionChannel) {
                                retargetingAttribution = attributionManager.unionChannelRetargeting(newDeviceAttribution, steplogreportDTO, newDeviceAttributionType);
                            } else {
                                retargetingAttribution = attributionManager.retargeting(newDeviceAttribution, steplogreportDTO, newDeviceAttributionType);
                            }
                            // A null retargeting flag counts as false, and then the original
                            // record is kept for the login update.
                            if (retargetingAttribution != null && Boolean.TRUE.equals(retargetingAttribution.getRetargetingAttribution())) {
                                // 符合再归因条件
                                // 要看直接下单的二次上报再归因转化是否上报
                                newDeviceAttribution = retargetingAttribution;
                                // The record has already been replaced at this point, so the early
                                // exit still updates login data on the retargeting record.
                                if (StringUtils.hasText(newDeviceAttribution.getTrack_id())) {
                                    // A non-numeric track id throws NumberFormatException here,
                                    // which the outer catch in run logs.
                                    TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(Long.parseLong(newDeviceAttribution.getTrack_id()));
                                    if (Boolean.TRUE.equals(trackInfo.getUploadConversionForPay())) {
                                        // 直接下单上报转化的推广计划，此处不补发转化
                                        break newDevice;
                                    }
                                }
                                // 加锁
                                String retargetingNewDeviceLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.NEW_DEVICE_LOCK, steplogreportDTO.getProjectId(), steplogreportDTO.getAppKey(), steplogreportDTO.getDeviceId());
                                // The random value identifies this holder when
                                // releaseDistributedLock is called.
                                String retargetingNewDeviceLockValue = Util.generateUUIDWithoutHyphen();
                                Boolean retargetingLockSuccess = cacheManager.tryGetDistributedLock(retargetingNewDeviceLockKey, retargetingNewDeviceLockValue);
                                // If the lock is not acquired, nothing is uploaded and control
                                // goes on to the login update.
                                if (retargetingLockSuccess) {
                                    try {
                                        // The new-device time wins over the install time. For
                                        // example, newDeviceTs null and installTs 500 gives 500.
                                        Integer installTime = Optional.ofNullable(newDeviceAttribution.getNewDeviceTs()).orElse(newDeviceAttribution.getInstallTs());
                                        // 立即上报安装事件
                                        ZlinappeventDTO installEventDTO = new ZlinappeventDTO();
                                        // Shared fields are copied from the log record first. Then
                                        // the app id and event name are overwritten.
                                        BeanCopierUtil.copyProperties(steplogreportDTO, installEventDTO);
                                        installEventDTO.setAdAppid(steplogreportDTO.getAppKey());
                                        installEventDTO.setEventName(FennolorEventEnum.INSTALL.getName());
                                        MediaConversionUploadInfo conversionUploadInfo = new MediaConversionUploadInfo();
                                        conversionUploadInfo.setTrackId(newDeviceAttribution.getTrack_id())
                                                .setInstallTime(installTime)
                                                .setAccountId(newDeviceAttribution.getAccount_id())
                                                .setCreativeId(newDeviceAttribution.getCreative_id())
                                                .setCallback(newDeviceAttribution.getCallback())
                                                .setAttributionDeviceInfo(newDeviceAttribution.getAttributionDeviceInfo())
                                                .setCallbackParam(newDeviceAttribution.getCallbackParam())
                                                .setClickId(newDeviceAttribution.getClick_id())
                                                .setCaid(newDeviceAttribution.getCaid())
                                                .setClientVersion(steplogreportDTO.getClientVersion())
                                                .setOaid(newDeviceAttribution.getOaid())
                                                .setImei(newDeviceAttribution.getImei())
                                                .setAttributionType(newDeviceAttribution.getAttributionType());
                                        // The install upload is handed to the pool right away and
                                        // is not awaited.
                                        taskExecutor.execute(new ConversionUploadTask(newDeviceAttribution.getMedia(), conversionUploadInfo, installEventDTO));

                                        // 延迟上报注册事件
                                        ZlinappeventDTO registerEventDTO = new ZlinappeventDTO();
                                        BeanCopierUtil.copyProperties(steplogreportDTO, registerEventDTO);
                                        registerEventDTO.setAdAppid(steplogreportDTO.getAppKey());
                                        registerEventDTO.setEventName(FennolorEventEnum.REGISTER.getName());
                                        // A fresh info object keeps the register task from sharing
                                        // the object already handed to the install task.
                                        conversionUploadInfo = new MediaConversionUploadInfo();
                                        conversionUploadInfo.setTrackId(newDeviceAttribution.getTrack_id())
                                                .setInstallTime(installTime)
                                                .setAccountId(newDeviceAttribution.getAccount_id())
                                                .setCreativeId(newDeviceAttribution.getCreative_id())
                                                .setCallback(newDeviceAttribution.getCallback())
                                                .setAttributionDeviceInfo(newDeviceAttribution.getAttributionDeviceInfo())
                                                .setCallbackParam(newDeviceAttribution.getCallbackParam())
                                                .setClickId(newDeviceAttribution.getClick_id())
                                                .setCaid(newDeviceAttribution.getCaid())
                                                .setClientVersion(steplogreportDTO.getClientVersion())
                                                .setOaid(newDeviceAttribution.getOaid())
                                                .setImei(newDeviceAttribution.getImei())
                                                .setAttributionType(newDeviceAttribution.getAttributionType());
                                        // The register upload runs no earlier than
                                        // getConversionDelayMillisecond milliseconds after it is
                                        // scheduled.
                                        scheduledTaskExecutor.schedule(new ConversionUploadTask(newDeviceAttribution.getMedia(), conversionUploadInfo, registerEventDTO), conversionManager.getConversionDelayMillisecond(), TimeUnit.MILLISECONDS);
                                    } finally {
                                        // 解锁
                                        cacheManager.releaseDistributedLock(retargetingNewDeviceLockKey, retargetingNewDeviceLockValue);
                                    }
                                }
                            }
                        }
                        // Also taken when no record exists or the retargeting result is not
                        // flagged, so the record goes to the login update as it was.
                        break newDevice;
                    }
                    // No re-attribution happens here. The record found by getAttributionInfo goes
                    // into the locked step.
                    case UPLOAD_INSTALL_ONLY:
                        break;
                    case ATTRIBUTION_INSTALL:
                    case RE_ATTRIBUTION: {
                        String attributionId = null;
                        Integer lastAttributionTs = null;
                        if (newDeviceAttribution != null) {
                            //沿用已有归因信息
                            attributionId = newDeviceAttribution.getId();
                            reAttributionLostSeconds = newDeviceAttribution.getReAttributionLostSeconds();
                            lastAttributionTs = newDeviceAttribution.getInstallTs();
                        }
                        if (isUnionChannel) {
                            newDeviceAttribution = attributionManager.unionChannelAttribution(steplogreportDTO, newDeviceAttributionType, attributionId, reAttributionLostSeconds);
                        } else {
                            newDeviceAttribution = attributionManager.attribution(steplogreportDTO, newDeviceAttributionType, attributionId, reAttributionLostSeconds, lastAttributionTs);
                        }
                        break;
                    }
                    default:
                        // For types with no case, the record is used only for the login update.
                        break newDevice;
                }
                // A null record ends processing, including the login update. This also covers
                // UPLOAD_INSTALL_ONLY when no record was found.
                if (newDeviceAttribution == null) {
                    return;
                }
                //获取分布式锁
                String newDeviceLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.NEW_DEVICE_LOCK, steplogreportDTO.getProjectId(), steplogreportDTO.getAppKey(), steplogreportDTO.getDeviceId());
                String newDeviceLockValue = Util.generateUUIDWithoutHyphen();
                // If another handler holds the lock for this device, this run skips the field
                // updates, the BI log and the uploads, but still runs the login update below.
                Boolean lockSuccess = cacheManager.tryGetDistributedLock(newDeviceLockKey, newDeviceLockValue);
                if (lockSuccess) {
                    try {
                        // Only changed fields are collected here and passed to
                        // updateAttributionFields.
                        Map<String, Object> updateFields = new HashMap<>();
                        //更新DeviceId
                        if (!newDeviceAttribution.getDeviceId().equals(steplogreportDTO.getDeviceId())) {
                            newDeviceAttribution.setDeviceId(steplogreportDTO.getDeviceId());
                            updateFields.put("deviceId", newDeviceAttribution.getDeviceId());
                        }
                        //更新BiChannel
                        if (!newDeviceAttribution.getBiChannel().equals(biChannel)) {
                            newDeviceAttribution.setBiChannel(biChannel);
                            updateFields.put("biChannel", newDeviceAttribution.getBiChannel());
                        }
                        // For CPA records, the result of compareCpaAttributionResult is checked.
                        // If its tracker differs from the tracker held before the call, the whole
                        // record is written through updateAttributionInfo, separately from the
                        // field update below.
                        if (MediaCategory.CPA.getValue().equals(newDeviceAttribution.getMediaCategory())) {
                            String originalTracker = newDeviceAttribution.getTracker();
                            AttributionEntity cpaNewDeviceAttribution = attributionManager.compareCpaAttributionResult(newDeviceAttribution, steplogreportDTO);
                            if (!originalTracker.equals(cpaNewDeviceAttribution.getTracker())) {
                                //CPA游戏归因结果发生了变化，则单独更新归因对象的数据
                                attributionManager.updateAttributionInfo(newDeviceAttribution);
                            }
                        }
                        //更新新设备打点时间
                        newDeviceAttribution.setNewDeviceTs(Integer.valueOf(steplogreportDTO.getReceiveTime()));
                        // This entry is always added, so the field update below is never empty.
                        updateFields.put("newDeviceTs", newDeviceAttribution.getNewDeviceTs());
                        attributionManager.updateAttributionFields(newDeviceAttribution, updateFields);
                        //写入NewDevice日志
                        biLogManager.writeBiLogAdnewdevice(newDeviceAttribution, steplogreportDTO);

                        // Track info is looked up only when the record has a non-blank track id.
                        // Otherwise it stays null, and every pay-upload flag below counts as
                        // false.
                        TrackInfo trackInfoById = StringUtils.hasText(newDeviceAttribution.getTrack_id()) ? trackInfoAccessor.getTrackInfoById(Long.valueOf(Long.parseLong(newDeviceAttribution.getTrack_id()))) : null;

                        //直接下单上报转化的重归因或首次归因，此处不上报转化
                        if ((trackInfoById == null || trackInfoById.getUploadConversionForPay() == null || !trackInfoById.getUploadConversionForPay() || !AttributionTypeEnum.RE_ATTRIBUTION.equals(newDeviceAttributionType)) &&
                                (trackInfoById == null || trackInfoById.getFirstAttributionUploadConversionForPay() == null || !trackInfoById.getFirstAttributionUploadConversionForPay() || !(AttributionTypeEnum.ATTRIBUTION_INSTALL.getCode().equals(newDeviceAttribution.getAttributionType()) || AttributionTypeEnum.ATTRIBUTION_NEW_DEVICE.getCode().equals(newDeviceAttribution.getAttributionType())))) {
                            // Same preference as in the retargeting branch. newDeviceTs was just
                            // set from this report, so it is used here.
                            Integer installTime = Optional.ofNullable(newDeviceAttribution.getNewDeviceTs()).orElse(newDeviceAttribution.getInstallTs());
                            //媒体不走设备激活上报，或为重归因/新设备归因时，立即上报安装事件
                            if (!conversionManager.deviceativeUploadMedia(newDeviceAttribution.getMedia()) || AttributionTypeEnum.RE_ATTRIBUTION.equals(newDeviceAttributionType) || AttributionTypeEnum.RE_ATTRIBUTION_CONDITIONED_UPLOAD.equals(newDeviceAttributionType) || AttributionTypeEnum.ATTRIBUTION_NEW_DEVICE.equals(newDeviceAttributionType)) {
                                //立即上报安装事件
                                ZlinappeventDTO installEventDTO = new ZlinappeventDTO();
                                BeanCopierUtil.copyProperties(steplogreportDTO, installEventDTO);
                                installEventDTO.setAdAppid(steplogreportDTO.getAppKey());
                                installEventDTO.setEventName(FennolorEventEnum.INSTALL.getName());
                                MediaConversionUploadInfo conversionUploadInfo = new MediaConversionUploadInfo();
                                conversionUploadInfo.setTrackId(newDeviceAttribution.getTrack_id())
                                        .setInstallTime(installTime)
                                        .setAccountId(newDeviceAttribution.getAccount_id())
                                        .setCreativeId(newDeviceAttribution.getCreative_id())
                                        .setCallback(newDeviceAttribution.getCallback())
                                        .setAttributionDeviceInfo(newDeviceAttribution.getAttributionDeviceInfo())
                                        .setCallbackParam(newDeviceAttribution.getCallbackParam())
                                        .setClickId(newDeviceAttribution.getClick_id())
                                        .setCaid(newDeviceAttribution.getCaid())
                                        .setClientVersion(steplogreportDTO.getClientVersion())
                                        .setOaid(newDeviceAttribution.getOaid())
                                        .setImei(newDeviceAttribution.getImei())
                                        .setAttributionType(newDeviceAttribution.getAttributionType());
                                taskExecutor.execute(new ConversionUploadTask(newDeviceAttribution.getMedia(), conversionUploadInfo, installEventDTO));
                            }

                            //延迟上报注册事件
                            ZlinappeventDTO registerEventDTO = new ZlinappeventDTO();
                            BeanCopierUtil.copyProperties(steplogreportDTO, registerEventDTO);
                            registerEventDTO.setAdAppid(steplogreportDTO.getAppKey());
                            registerEventDTO.setEventName(FennolorEventEnum.REGISTER.getName());
                            MediaConversionUploadInfo conversionUploadInfo = new MediaConversionUploadInfo();
                            conversionUploadInfo.setTrackId(newDeviceAttribution.getTrack_id())
                                    .setInstallTime(installTime)
                                    .setAccountId(newDeviceAttribution.getAccount_id())
                                    .setCreativeId(newDeviceAttribution.getCreative_id())
                                    .setCallback(newDeviceAttribution.getCallback())
                                    .setAttributionDeviceInfo(newDeviceAttribution.getAttributionDeviceInfo())
                                    .setCallbackParam(newDeviceAttribution.getCallbackParam())
                                    .setClickId(newDeviceAttribution.getClick_id())
                                    .setCaid(newDeviceAttribution.getCaid())
                                    .setClientVersion(steplogreportDTO.getClientVersion())
                                    .setOaid(newDeviceAttribution.getOaid())
                                    .setImei(newDeviceAttribution.getImei())
                                    .setAttributionType(newDeviceAttribution.getAttributionType());
                            scheduledTaskExecutor.schedule(new ConversionUploadTask(newDeviceAttribution.getMedia(), conversionUploadInfo, registerEventDTO), conversionManager.getConversionDelayMillisecond(), TimeUnit.MILLISECONDS);
                        }
                    } finally {
                        // The lock is released after the updates, the BI log and the task
                        // submissions, even when one of them throws.
                        cacheManager.releaseDistributedLock(newDeviceLockKey, newDeviceLockValue);
                    }
                }
            }
            // The record can still be null only when a branch that leaves the block early found no
            // record. Processing then ends without a login update.
            if (newDeviceAttribution == null) {
                return;
            }
            // Inside the locked step the device id was already aligned with the report, so a
            // mismatch here arises only when that step was skipped or the lock was not acquired.
            if (!newDeviceAttribution.getDeviceId().equals(steplogreportDTO.getDeviceId())) {
                //写入NoTrack日志
                biLogManager.writeBiLogNoTrackNewdevice(newDeviceAttribution, steplogreportDTO);
            }
            //更新登录时间
            Map<String, Object> updateFields = new HashMap<>();
            // The receive time is parsed a second time. The stored login time only moves forward:
            // a stored 200 and a report at 150 leave 200.
            int loginTime = Integer.parseInt(steplogreportDTO.getReceiveTime());
            if (newDeviceAttribution.getLastLoginTs() == null || newDeviceAttribution.getLastLoginTs() < loginTime) {
                newDeviceAttribution.setLastLoginTs(loginTime);
                updateFields.put("lastLoginTs", loginTime);
            }
            //更新最新的客户端版本
            updateFields.put("clientVersion", steplogreportDTO.getClientVersion());
            newDeviceAttribution.setClientVersion(steplogreportDTO.getClientVersion());
            attributionManager.updateAttributionFields(newDeviceAttribution, updateFields);
            //更新用户归因
            attributionManager.updateUserAttribution(newDeviceAttribution, steplogreportDTO);
        } catch (Exception e) {
            // Work already done for this record, such as updated fields, written logs and queued
            // uploads, is not undone when a later step throws.
            log.error("[steplogreportLogHandler] steplogreport log handle exception,steplogreport={}", steplogreportDTO, e);
        } finally {
            // 移除traceId
            MDC.remove("traceId");
        }
    }
}
