/*
 * Consumes pipe-delimited Kafka Streams records and routes each one by the log type in its fifth
 * field to in-app event, web event, device activation or step report handling. In-app events split
 * by platform. PC events create or refresh a PC attribution on install, track logins and
 * retargeting, then upload a conversion at once. Other platforms look up an existing attribution,
 * write a BI log and schedule a delayed conversion upload, and a qualifying pay event can also
 * trigger a one-time install plus register upload under a distributed lock. Any exception while
 * handling a record is logged and swallowed, so the stream keeps consuming.
 */
package com.fennolor.keel.bi.advtracking.kafka;

import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AttributionTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.KafkaLogEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.FennolorEventEnum;
import com.fennolor.keel.bi.advtracking.db.accessor.TrackInfoAccessor;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.PcAttributionEntity;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.log.handler.DeviceactiveLogHandler;
import com.fennolor.keel.bi.advtracking.log.handler.SteplogreportLogHandler;
import com.fennolor.keel.bi.advtracking.log.transformer.DeviceactiveLogTransformer;
import com.fennolor.keel.bi.advtracking.log.transformer.WebEventLogTransformer;
import com.fennolor.keel.bi.advtracking.log.transformer.ZlinappeventLogTransformer;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.media.manager.ConversionManager;
import com.fennolor.keel.bi.advtracking.media.upload.ConversionUploadTask;
import com.fennolor.keel.bi.advtracking.media.upload.PcConversionUploadTask;
import com.fennolor.keel.bi.advtracking.media.upload.WebEventConversionUploadTask;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.TrackInfo;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.SpringContextUtil;
import com.fennolor.keel.bi.advtracking.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.streams.kstream.ForeachAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Used as a Kafka Streams foreach action, so each record is handled only for its side effects and
 * nothing is forwarded downstream.
 */
public class AdvTrackingForeachAction implements ForeachAction<String, String> {
    private static final Logger log = LoggerFactory.getLogger(AdvTrackingForeachAction.class);

    /**
     * Runs uploads and log handlers right away; delayed conversion uploads go to the scheduled
     * pool below, using the delay from conversionManager.
     */
    final ThreadPoolExecutor taskExecutor;
    final ScheduledThreadPoolExecutor scheduledTaskExecutor;

    final BiLogManager biLogManager;
    final AttributionManager attributionManager;
    final ConversionManager conversionManager;
    final CacheManager cacheManager;

    final TrackInfoAccessor trackInfoAccessor;

    /**
     * Every dependency is pulled from the Spring context when the object is built, so the context
     * must be fully started first. The executor beans are cast to concrete pool types, and a bean
     * of another executor type would make construction fail with ClassCastException.
     */
    public AdvTrackingForeachAction() {
        taskExecutor = (ThreadPoolExecutor) SpringContextUtil.getBean("taskExecutor");
        scheduledTaskExecutor = (ScheduledThreadPoolExecutor) SpringContextUtil.getBean("scheduledTaskExecutor");

        biLogManager = SpringContextUtil.getBean(BiLogManager.class);
        attributionManager = SpringContextUtil.getBean(AttributionManager.class);
        conversionManager = SpringContextUtil.getBean(ConversionManager.class);
        cacheManager = SpringContextUtil.getBean(CacheManager.class);

        trackInfoAccessor = SpringContextUtil.getBean(TrackInfoAccessor.class);
    }

    @Override
    public void apply(String key, String value) {
        // Everything below runs inside one catch-all, so a bad field, a failed parse or a failing
        // manager call drops only the current record.
        try {
            // Index 4 holds the log type, so at least five fields are needed to read it. The check
            // demands six: a record with five fields is rejected, and one with six or more goes
            // on.
            List<String> logFields = Util.splitString(value, '|');
            int size = logFields.size();
            if (size < 6) {
                log.error("[kStreamForeach] log field size must larger than 6,logSize={},logRecord={}", size, value);
                return;
            }
            String logType = logFields.get(4);
            // Log types that have no case below fall through to default and are silently ignored.
            KafkaLogEnum kafkaLogEnum = KafkaLogEnum.fromValue(logType);
            switch (kafkaLogEnum) {
                case ZLINAPPEVENT: {
                    // The transformer returns null when the fields cannot be mapped; the event is
                    // then logged with the raw record and dropped.
                    ZlinappeventDTO zlEventDto = new ZlinappeventLogTransformer().apply(logFields);
                    if (zlEventDto == null) {
                        log.error("[kStreamForeach] zlinappevent transform failed,logRecord={}", value);
                        return;
                    }

                    // hasText treats null, empty and whitespace-only device ids alike, so all
                    // three are dropped here.
                    if(!StringUtils.hasText(zlEventDto.getDeviceId())){//没有deviceId 直接过滤
                        log.error("[kStreamForeach] northwind deviceid is null,projectId={},logType={},logRecord={}", zlEventDto.getProjectId(), KafkaLogEnum.ZLINAPPEVENT.getCode(), value);
                        return;
                    }
                    if (!attributionManager.isValidApp(zlEventDto.getProjectId(), zlEventDto.getAdAppid(), zlEventDto.getPlatform())) {
                        //不合法的app直接过滤
                        return;
                    }

                    // The platform arrives as a string, so the PC enum code is turned into a
                    // string before comparing.
                    if (PlatformEnum.PC.getCode().toString().equals(zlEventDto.getPlatform())) {
                        // Only the RE_INSTALL branch clears this flag; every other path through
                        // the PC event, including events that are neither install nor login,
                        // reaches the upload below.
                        boolean uploadConversion = true;
                        // Fetched once before the event-type branches, so the install, login and
                        // upload steps all work on the same entity, which may be null for a device
                        // never attributed.
                        PcAttributionEntity pcAttributionEntity = attributionManager.getPcAttributionInfo(zlEventDto.getProjectId(), zlEventDto.getAdAppid(), zlEventDto.getDeviceId());
                        if (FennolorEventEnum.INSTALL.getName().equals(zlEventDto.getEventName())) {
                            // Stays 0 for a first attribution, because the lost time is computed
                            // only when an older entity exists.
                            int reAttributionLostSeconds = 0;
                            AttributionTypeEnum attributionType = attributionManager.checkAttributionInfo(pcAttributionEntity, zlEventDto);
                            switch (attributionType) {
                                case ATTRIBUTION_INSTALL:
                                case RE_ATTRIBUTION:
                                    String attributionId = null;
                                    if (pcAttributionEntity != null) {    //has old attribution
                                        attributionId = pcAttributionEntity.getId();
                                        // Seconds since the old install. For example, receive time
                                        // 1000 and old installTs 400 give 600. A non-numeric
                                        // receive time throws NumberFormatException, which the
                                        // outer catch logs.
                                        reAttributionLostSeconds = Integer.parseInt(zlEventDto.getReceiveTime()) - pcAttributionEntity.getInstallTs();
                                    }
                                    // The local entity is replaced by the one pcAttribution
                                    // returns, so the conversion upload below uses the new
                                    // attribution rather than the old one.
                                    pcAttributionEntity = attributionManager.pcAttribution(zlEventDto, attributionType, attributionId, reAttributionLostSeconds);
                                    break;
                                case RE_INSTALL:
                                    //已归因设备再次安装，不上报转化
                                    biLogManager.writeBiLogReInstall(pcAttributionEntity, zlEventDto);
                                    uploadConversion = false;
                                    break;
                                // Other attribution types keep the existing entity, and the
                                // conversion is still uploaded if that entity is non-null.
                                default:
                                    break;
                            }
                        } else if (FennolorEventEnum.LOGIN.getName().equals(zlEventDto.getEventName())) {
                            // Login bookkeeping needs an existing attribution; a login from an
                            // unattributed device skips it and later hits the null check before
                            // upload.
                            if (pcAttributionEntity != null) {
                                //判断retargeting
                                if(attributionManager.isAppRetargetingOpen(zlEventDto.getAdAppid())){
                                    if(pcAttributionEntity.getLastLoginTs() != null) {
                                        Integer retargetingWindow = attributionManager.getAppRetargetingWindow(zlEventDto.getAdAppid());
                                        // Gap between this login and the previous one. With
                                        // lastLoginTs 1000, receive time 5000 and a window of
                                        // 3600, the gap of 4000 exceeds the window and retargeting
                                        // runs. A gap exactly equal to the window does not trigger
                                        // it.
                                        Integer lostSeconds =  Integer.parseInt(zlEventDto.getReceiveTime()) - pcAttributionEntity.getLastLoginTs();
                                        if (lostSeconds > retargetingWindow){//超过retargeting窗口
                                            attributionManager.pcRetargeting(pcAttributionEntity, zlEventDto, AttributionTypeEnum.RETARGETING);
                                        }
                                    }
                                }

                                Map<String, Object> updateFields = new HashMap<>();
                                int loginTime = Integer.parseInt(zlEventDto.getReceiveTime());
                                // lastLoginTs only ever moves forward. An older login that arrives
                                // out of order does not rewind it, and an unchanged value triggers
                                // no write.
                                if (pcAttributionEntity.getLastLoginTs() == null || pcAttributionEntity.getLastLoginTs() < loginTime) {
                                    pcAttributionEntity.setLastLoginTs(loginTime);
                                    updateFields.put("lastLoginTs", loginTime);
                                    // Only the changed field is sent for persistence, together
                                    // with the entity it belongs to.
                                    attributionManager.updateAttributionFields(pcAttributionEntity, updateFields);
                                }
                            }
                        }

                        if (uploadConversion) {
                            // Reached, for example, by a non-install event from a device with no
                            // PC attribution, or by an install whose attribution type left the
                            // entity null.
                            if (pcAttributionEntity == null) {
                                log.warn("[kStreamForeach] upload conversion before pc attribution,event={}", zlEventDto);
                                return;
                            }

                            MediaPcConversionUploadInfo conversionUploadInfo = new MediaPcConversionUploadInfo();
                            conversionUploadInfo.setInstallTime(pcAttributionEntity.getInstallTs())
                                    .setPromotionUrl(pcAttributionEntity.getPromotionUrl())
                                    .setCallback(pcAttributionEntity.getCallback())
                                    .setPcClickId(pcAttributionEntity.getClickId());
                            // The PC upload is submitted for immediate execution, unlike the
                            // delayed non-PC upload, and the BI log is written on the stream
                            // thread right after submission.
                            taskExecutor.execute(new PcConversionUploadTask(pcAttributionEntity.getMedia(), conversionUploadInfo, zlEventDto));
                            //sdk bi to bigdata log
                            biLogManager.writeBiLogInAppEvent(pcAttributionEntity, zlEventDto);
                        }
                    } else {
                        // Attribution is looked up with every device identifier the event carries,
                        // so any one of them may match an existing record.
                        AttributionEntity attributionEntity = attributionManager.getAttributionInfo(zlEventDto.getProjectId(), zlEventDto.getAdAppid(), zlEventDto.getPlatform(), zlEventDto.getDeviceId(),
                                zlEventDto.getImei(), zlEventDto.getOaid(), zlEventDto.getAndroidId(), zlEventDto.getIdfa(), zlEventDto.getCaid1(), zlEventDto.getCaid2());
                        if (attributionEntity == null) {
                            log.warn("[kStreamForeach] upload conversion before attribution,event={}", zlEventDto);
                            return;
                        }

                        //sdk bi to bigdata log
                        biLogManager.writeBiLogInAppEvent(attributionEntity, zlEventDto);

                        //install和register不在这里上报
                        if(!FennolorEventEnum.INSTALL.getName().equals(zlEventDto.getEventName()) && !FennolorEventEnum.REGISTER.getName().equals(zlEventDto.getEventName())){
                            // The new-device timestamp wins when set, otherwise the original
                            // install timestamp is used. The same value feeds every upload built
                            // from this event.
                            Integer installTime = (Integer) Optional.ofNullable(attributionEntity.getNewDeviceTs()).orElse(attributionEntity.getInstallTs());
                            MediaConversionUploadInfo conversionUploadInfo = new MediaConversionUploadInfo();
                            conversionUploadInfo.setTrackId(attributionEntity.getTrack_id())
                                .setInstallTime(installTime)
                                .setAccountId(attributionEntity.getAccount_id())
                                .setCreativeId(attributionEntity.getCreative_id())
                                .setCallback(attributionEntity.getCallback())
                                .setAttributionDeviceInfo(attributionEntity.getAttributionDeviceInfo())
                                .setCallbackParam(attributionEntity.getCallbackParam())
                                .setClickId(attributionEntity.getClick_id())
                                .setCaid(attributionEntity.getCaid())
                                .setClientVersion(attributionEntity.getClientVersion())
                                .setOaid(attributionEntity.getOaid())
                                .setImei(attributionEntity.getImei())
                                .setAttributionType(attributionEntity.getAttributionType());

                            // Scheduled after conversionManager's delay, not run immediately, so
                            // it fires on the scheduler thread some time after this record
                            // returns.
                            scheduledTaskExecutor.schedule(new ConversionUploadTask(attributionEntity.getMedia(), conversionUploadInfo, zlEventDto),
                                    conversionManager.getConversionDelayMillisecond(), TimeUnit.MILLISECONDS);

                            // Track info is loaded only when a track id is present, and a
                            // non-numeric track id throws NumberFormatException into the outer
                            // catch. When it is not loaded, neither pay flag below can become
                            // true.
                            TrackInfo trackInfoById = org.springframework.util.StringUtils.hasText(attributionEntity.getTrack_id())?trackInfoAccessor.getTrackInfoById(Long.parseLong(attributionEntity.getTrack_id())):null;
                            boolean firstAttributionUploadConversionForPayBoolean = Boolean.FALSE;
                            // True only when the track enables first-attribution pay upload and
                            // the attribution type is ATTRIBUTION_INSTALL or
                            // ATTRIBUTION_NEW_DEVICE. A null track setting counts as disabled.
                            if(trackInfoById != null && trackInfoById.getFirstAttributionUploadConversionForPay() != null
                                    && trackInfoById.getFirstAttributionUploadConversionForPay()
                                    && (AttributionTypeEnum.ATTRIBUTION_INSTALL.getCode().equals(attributionEntity.getAttributionType())
                                    || AttributionTypeEnum.ATTRIBUTION_NEW_DEVICE.getCode().equals(attributionEntity.getAttributionType()))){
                                firstAttributionUploadConversionForPayBoolean = Boolean.TRUE;
                            }
                            boolean reattributionUploadConversionForPayBoolean = Boolean.FALSE;
                            // Set true first for RE_ATTRIBUTION with the track's pay-upload switch
                            // on, then possibly cancelled by the window check that follows.
                            if(AttributionTypeEnum.RE_ATTRIBUTION.getCode().equals(attributionEntity.getAttributionType())
                                    && trackInfoById != null && trackInfoById.getUploadConversionForPay() != null && trackInfoById.getUploadConversionForPay()){
                                reattributionUploadConversionForPayBoolean = Boolean.TRUE;
                                // A missing lost time counts as 0, so any positive window, or -1,
                                // cancels the upload in that case.
                                int reAttributionLostSeconds = attributionEntity.getReAttributionLostSeconds() == null ? 0 : attributionEntity.getReAttributionLostSeconds();

                                if (attributionEntity.getRetargetingAttribution() != null && attributionEntity.getRetargetingAttribution()){//RetargetingAttribution单独配置
                                    //配置了窗口且为不限制或大于实际间隔时 不回传
                                    if(trackInfoById.getRetargetingUploadConversionForPayWindow() != null && trackInfoById.getRetargetingUploadConversionForPayWindow() != 0
                                            && (trackInfoById.getRetargetingUploadConversionForPayWindow() == -1 || trackInfoById.getRetargetingUploadConversionForPayWindow() > reAttributionLostSeconds)){
                                        reattributionUploadConversionForPayBoolean = Boolean.FALSE;
                                    }
                                }
                                else{//其他重归因使用重归因窗口配置
                                    // A window of null or 0 leaves the upload enabled, and -1
                                    // always cancels it. A positive window cancels it only when it
                                    // is larger than the lost seconds: with a window of 86400, a
                                    // lost time of 3600 cancels and 90000 keeps the upload.
                                    if(trackInfoById.getReattributionUploadConversionForPayWindow() != null && trackInfoById.getReattributionUploadConversionForPayWindow() != 0
                                            && (trackInfoById.getReattributionUploadConversionForPayWindow() == -1 || trackInfoById.getReattributionUploadConversionForPayWindow() > reAttributionLostSeconds)){
                                        reattributionUploadConversionForPayBoolean = Boolean.FALSE;
                                    }
                                }
                            }
                            // All three must hold: the event is a pay, one of the two flags is
                            // set, and the receive time falls inside the special track window
                            // measured from installTs. Integer.valueOf throws on a non-numeric
                            // receive time.
                            if(FennolorEventEnum.PAY.getName().equals(zlEventDto.getEventName())
                                    && (firstAttributionUploadConversionForPayBoolean || reattributionUploadConversionForPayBoolean)
                                    && conversionManager.inSpecialTrackUploadWindow(attributionEntity.getInstallTs(), Integer.valueOf(zlEventDto.getReceiveTime()))){
                                // Marks that the install and register pair has already been sent
                                // for this attribution. It is unboxed here, so it must be non-null
                                // on the entity.
                                if(!attributionEntity.getReAttributionUpload()){
                                    //new device lock
                                    String newDeviceLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.NEW_DEVICE_LOCK, zlEventDto.getProjectId(), zlEventDto.getAdAppid(), zlEventDto.getDeviceId());
                                    // A fresh random value per attempt identifies this holder and
                                    // is passed back unchanged when releasing.
                                    String newDeviceLockValue = Util.generateUUIDWithoutHyphen();
                                    Boolean lockSuccess = cacheManager.tryGetDistributedLock(newDeviceLockKey, newDeviceLockValue);
                                    // If another worker holds the lock, nothing is uploaded for
                                    // this pay event. The Boolean result is unboxed, so it must
                                    // not be null.
                                    if(lockSuccess) {
                                        try {
                                            // A property copy with only the event name changed, so
                                            // the original DTO already handed to the scheduled pay
                                            // upload is not modified.
                                            ZlinappeventDTO installEventDTO = new ZlinappeventDTO();
                                            BeanCopierUtil.copyProperties(zlEventDto, installEventDTO);
                                            installEventDTO.setEventName(FennolorEventEnum.INSTALL.getName());//上报install事件
                                            // A new upload info is built for each task rather than
                                            // reusing the object already handed to the scheduled
                                            // pay upload.
                                            conversionUploadInfo = new MediaConversionUploadInfo();
                                            conversionUploadInfo.setTrackId(attributionEntity.getTrack_id())
                                                    .setInstallTime(installTime)
                                                    .setAccountId(attributionEntity.getAccount_id())
                                                    .setCreativeId(attributionEntity.getCreative_id())
                                                    .setCallback(attributionEntity.getCallback())
                                                    .setAttributionDeviceInfo(attributionEntity.getAttributionDeviceInfo())
                                                    .setCallbackParam(attributionEntity.getCallbackParam())
                                                    .setClickId(attributionEntity.getClick_id())
                                                    .setCaid(attributionEntity.getCaid())
                                                    .setClientVersion(attributionEntity.getClientVersion())
                                                    .setOaid(attributionEntity.getOaid())
                                                    .setImei(attributionEntity.getImei())
                                                    .setAttributionType(attributionEntity.getAttributionType());
                                            // The install upload runs at once, while the register
                                            // upload below is delayed, so install is normally sent
                                            // before register.
                                            taskExecutor.execute(new ConversionUploadTask(attributionEntity.getMedia(), conversionUploadInfo, installEventDTO));
                                            ZlinappeventDTO registerEventDTO = new ZlinappeventDTO();
                                            BeanCopierUtil.copyProperties(zlEventDto, registerEventDTO);
                                            registerEventDTO.setEventName(FennolorEventEnum.REGISTER.getName());//上报register事件

                                            conversionUploadInfo = new MediaConversionUploadInfo();
                                            conversionUploadInfo.setTrackId(attributionEntity.getTrack_id())
                                                    .setInstallTime(installTime)
                                                    .setAccountId(attributionEntity.getAccount_id())
                                                    .setCreativeId(attributionEntity.getCreative_id())
                                                    .setCallback(attributionEntity.getCallback())
                                                    .setAttributionDeviceInfo(attributionEntity.getAttributionDeviceInfo())
                                                    .setCallbackParam(attributionEntity.getCallbackParam())
                                                    .setClickId(attributionEntity.getClick_id())
                                                    .setCaid(attributionEntity.getCaid())
                                                    .setClientVersion(attributionEntity.getClientVersion())
                                                    .setOaid(attributionEntity.getOaid())
                                                    .setImei(attributionEntity.getImei())
                                                    .setAttributionType(attributionEntity.getAttributionType());
                                            // Uses the same configured delay as the pay upload
                                            // scheduled earlier.
                                            scheduledTaskExecutor.schedule(new ConversionUploadTask(attributionEntity.getMedia(), conversionUploadInfo, registerEventDTO), conversionManager.getConversionDelayMillisecond(), TimeUnit.MILLISECONDS);

                                            // Set in memory and persisted while the lock is still
                                            // held, so later pay events for this attribution skip
                                            // the pair.
                                            attributionEntity.setReAttributionUpload(Boolean.TRUE);
                                            attributionManager.updateAttributionField(attributionEntity, "reAttributionUpload", Boolean.TRUE);
                                        }
                                        finally{
                                            // Runs even if building or submitting the uploads
                                            // throws, so a failure does not leave the device lock
                                            // held.
                                            cacheManager.releaseDistributedLock(newDeviceLockKey, newDeviceLockValue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Web events skip the device and app checks that in-app events get; any
                // successfully parsed record is handed straight to the upload task.
                case WEBEVENT:{
                    WebEventDTO webEventDto = new WebEventLogTransformer().apply(logFields);
                    if(webEventDto == null){
                       log.error("[kStreamForeach] webevent transform failed,logRecord={}", value);
                       return;
                    }

                    taskExecutor.execute(new WebEventConversionUploadTask(webEventDto));
                    break;
                }
                case DEVICEACTIVE:{
                    // A failed transform drops the record without logging, unlike the in-app and
                    // web cases.
                    DeviceactiveDTO deviceactiveDTO = new DeviceactiveLogTransformer().apply(logFields);
                    if(deviceactiveDTO == null){
                        return;
                    }

                    //只处理stepcode为1000的激活
                    if(!org.springframework.util.StringUtils.hasText(deviceactiveDTO.getStepCode()) || !"1000".equals(deviceactiveDTO.getStepCode())){
                        return;
                    }

                    // App validity is checked with the log's app key, after the cheap step code
                    // filter has passed.
                    if (!attributionManager.isValidApp(deviceactiveDTO.getProjectId(), deviceactiveDTO.getAppKey(), deviceactiveDTO.getPlatform())) {
                        //不合法的app直接过滤
                        return;
                    }

                    // Handled asynchronously, so failures inside the handler do not reach the
                    // catch-all below.
                    taskExecutor.execute(new DeviceactiveLogHandler(deviceactiveDTO));
                    break;
                }
                case STEPLOGREPORT:{
                    // Step reports are parsed with the device activation transformer and carried
                    // in the same DTO type.
                    DeviceactiveDTO steplogreportDTO = new DeviceactiveLogTransformer().apply(logFields);
                    if(steplogreportDTO == null){
                        return;
                    }

                    //pc平台的steplogreport直接过滤
                    if (PlatformEnum.PC.getCode().toString().equals(steplogreportDTO.getPlatform())) {
                        return;
                    }

                    //过滤无效的stepcode
                    if (!org.springframework.util.StringUtils.hasText(steplogreportDTO.getStepCode()) || !attributionManager.isValidStepCode(steplogreportDTO.getProjectId(), steplogreportDTO.getStepCode())) {
                        return;
                    }
                    // break has the same effect as return here, since nothing runs after the
                    // switch.
                    if (!attributionManager.isValidApp(steplogreportDTO.getProjectId(), steplogreportDTO.getAppKey(), steplogreportDTO.getPlatform())) {
                        //不合法的app直接过滤
                        break;
                    }
                    // Asynchronous like the activation handler; this method returns before the
                    // step report is processed.
                    taskExecutor.execute(new SteplogreportLogHandler(steplogreportDTO));
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            // The raw record and stack trace are logged, and the record is not retried by this
            // method.
            log.error("[kStreamForeach] other exception,logRecord={}", value, e);
        }
    }
}
