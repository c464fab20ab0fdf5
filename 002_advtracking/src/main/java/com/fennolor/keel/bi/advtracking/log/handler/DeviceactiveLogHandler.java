/*
 * Processes one device-activation record as a Runnable, taking all collaborators from the Spring
 * context when it is constructed. It first looks up any existing attribution for the device's
 * identifiers. With no match, it attributes the device as an install, either through the
 * union-channel path or through normal attribution, and may queue an install conversion upload to
 * the media. With a match, it logs a reinstall, and for iOS it also saves a reinstall record and
 * compares it with the old attribution. Afterwards it may queue an ASA task and updates the stored
 * client version; a per-run traceId sits in the MDC throughout.
 */
package com.fennolor.keel.bi.advtracking.log.handler;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AttributionTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.UnionChannelAttributionType;
import com.fennolor.keel.bi.advtracking.constant.enumeration.FennolorEventEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ReinstallEntity;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.AsaTask;
import com.fennolor.keel.bi.advtracking.media.UnionChannelTrackingProcess;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.media.manager.ConversionManager;
import com.fennolor.keel.bi.advtracking.media.upload.ConversionUploadTask;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.ProjectChannel;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.SpringContextUtil;
import com.fennolor.keel.bi.advtracking.util.Util;

import java.util.Optional;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.StringUtils;

public class DeviceactiveLogHandler implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(DeviceactiveLogHandler.class);

    /**
     * Beans are resolved when the handler is constructed, so the Spring context must already be
     * up. The cast throws ClassCastException if the "taskExecutor" bean is not a
     * ThreadPoolExecutor.
     */
    final ThreadPoolExecutor taskExecutor = (ThreadPoolExecutor) SpringContextUtil.getBean("taskExecutor");

    final BiLogManager biLogManager = SpringContextUtil.getBean(BiLogManager.class);

    final AttributionManager attributionManager = SpringContextUtil.getBean(AttributionManager.class);

    final ConversionManager conversionManager = SpringContextUtil.getBean(ConversionManager.class);

    DeviceactiveDTO deviceactiveDTO;

    public DeviceactiveLogHandler(DeviceactiveDTO deviceactiveDTO) {
        this.deviceactiveDTO = deviceactiveDTO;
    }

    @Override
    public void run() {
        try {
            // Tags every log line of this run with one id; the finally block removes it so a
            // pooled thread does not carry it into its next task.
            MDC.put("traceId", Util.generateUUIDWithoutHyphen());
            // A null result means none of the passed identifiers matched an earlier attribution,
            // so the device is treated as a new install.
            AttributionEntity activeDeviceAttribution = attributionManager.getAttributionInfo(
                    deviceactiveDTO.getProjectId(),
                    deviceactiveDTO.getAppKey(),
                    deviceactiveDTO.getPlatform(),
                    deviceactiveDTO.getDeviceId(),
                    deviceactiveDTO.getImei(),
                    deviceactiveDTO.getOaid(),
                    deviceactiveDTO.getAndroidId(),
                    deviceactiveDTO.getIdfa(),
                    deviceactiveDTO.getCaid1(),
                    deviceactiveDTO.getCaid2());
            if (activeDeviceAttribution == null) {
                // The channel key used for the union-channel check is derived from the platform,
                // channel and subChan together.
                String biChannel = Util.getBiChannel(deviceactiveDTO.getPlatform(), deviceactiveDTO.getChannel(), deviceactiveDTO.getSubChan());
                if (attributionManager.isUnionChannel(deviceactiveDTO.getProjectId(), biChannel)) {
                    // Defaults to attributing, so a union channel without a media platform code is
                    // always attributed.
                    boolean needAttribution = true;
                    ProjectChannel projectChannel = attributionManager.getUnionChannel(deviceactiveDTO.getProjectId(), biChannel);
                    if (StringUtils.hasText(projectChannel.getMediaPlatformCode())) {
                        UnionChannelTrackingProcess unionChannelTrackingProcess = (UnionChannelTrackingProcess) SpringContextUtil.getBean(projectChannel.getMediaPlatformCode());
                        // With a media platform code, the bean of that name decides the timing,
                        // but a LAST_CLICK attribution type forces attribution even when the
                        // timing check returns false.
                        needAttribution = unionChannelTrackingProcess.attributionTiming(deviceactiveDTO) ||
                                UnionChannelAttributionType.LAST_CLICK.getValue().equals(projectChannel.getAttributionType());
                    }
                    if (needAttribution) {
                        attributionManager.unionChannelAttribution(deviceactiveDTO, AttributionTypeEnum.ATTRIBUTION_INSTALL, null, 0);
                    }
                } else {
                    // A null result means no attribution was made, which also skips the install
                    // upload below.
                    AttributionEntity installAttribution = attributionManager.attribution(deviceactiveDTO, AttributionTypeEnum.ATTRIBUTION_INSTALL, null, 0, null);
                    /**
                     * 是否包含安装事件，是的话把事件上报给媒体
                     */
                    if (installAttribution != null &&
                            conversionManager.deviceativeUploadMedia(installAttribution.getMedia())) {
                        ZlinappeventDTO installEventDTO = new ZlinappeventDTO();
                        // Fields are copied first, then adAppid and the event name are set, so
                        // these two values win over anything the copy brought in.
                        BeanCopierUtil.copyProperties(deviceactiveDTO, installEventDTO);
                        installEventDTO.setAdAppid(deviceactiveDTO.getAppKey());
                        installEventDTO.setEventName(FennolorEventEnum.INSTALL.getName());
                        MediaConversionUploadInfo conversionUploadInfo = new MediaConversionUploadInfo();
                        // The upload carries the click, creative, callback and device details
                        // stored on the new attribution, not those of the activation record.
                        conversionUploadInfo.setTrackId(installAttribution.getTrack_id())
                                .setInstallTime(installAttribution.getInstallTs())
                                .setAccountId(installAttribution.getAccount_id())
                                .setCreativeId(installAttribution.getCreative_id())
                                .setCallback(installAttribution.getCallback())
                                .setAttributionDeviceInfo(installAttribution.getAttributionDeviceInfo())
                                .setCallbackParam(installAttribution.getCallbackParam())
                                .setClickId(installAttribution.getClick_id())
                                .setCaid(installAttribution.getCaid())
                                .setClientVersion(installAttribution.getClientVersion())
                                .setOaid(installAttribution.getOaid())
                                .setImei(installAttribution.getImei())
                                .setAttributionType(installAttribution.getAttributionType());
                        // The upload runs on the pool, so run() neither waits for it nor sees its
                        // errors.
                        taskExecutor.execute(new ConversionUploadTask(installAttribution.getMedia(), conversionUploadInfo, installEventDTO));
                    }
                }
            } else {
                // The reinstall log is written for every platform; only iOS goes on to store a
                // reinstall record.
                biLogManager.writeBiLogReInstall(activeDeviceAttribution, deviceactiveDTO);
                /**
                 *  保存ios重装的数据
                 */
                if (PlatformEnum.IOS.getCode().equals(activeDeviceAttribution.getPlatform())) {
                    ReinstallEntity reinstallEntity = new ReinstallEntity();
                    // The idfa is set only when it has text and differs from the compared
                    // constant; otherwise the field stays unset, unlike the caid and deviceId
                    // fields, which fall back to "".
                    if (StringUtils.hasText(deviceactiveDTO.getIdfa()) && !"00000000-0000-0000-0000-000000000000".equals(deviceactiveDTO.getIdfa())) {
                        reinstallEntity.setIdfa(deviceactiveDTO.getIdfa());
                    }
                    if (StringUtils.hasText(deviceactiveDTO.getIdfv()) && !"00000000-0000-0000-0000-000000000000".equals(deviceactiveDTO.getIdfv())) {
                        reinstallEntity.setIdfv(deviceactiveDTO.getIdfv());
                    }
                    reinstallEntity.setCaid1(
                            Optional.ofNullable(deviceactiveDTO.getCaid1())
                                    .orElse("")
                    );
                    reinstallEntity.setCaid2(
                            Optional.ofNullable(deviceactiveDTO.getCaid2())
                                    .orElse("")
                    );
                    reinstallEntity.setDeviceId(
                            Optional.ofNullable(deviceactiveDTO.getDeviceId())
                                    .orElse("")
                    );
                    // parseInt throws for a null or non-numeric receiveTime, for example "abc".
                    // The outer catch then logs it, and the save, the comparison, the ASA task and
                    // the client-version update are all skipped.
                    int reinstallTs = Integer.parseInt(deviceactiveDTO.getReceiveTime());
                    reinstallEntity.setReinstallTime(DateUtil.zoneFormat(reinstallTs,
                            Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
                    reinstallEntity.setReinstallTs(reinstallTs);
                    // The reinstall record is saved before the comparison that follows.
                    attributionManager.saveReinstallInfo(deviceactiveDTO.getProjectId(), reinstallEntity);
                    /**
                     * 将原有的归因记录和重装数据记录进行比对
                     */
                    attributionManager.compareAttributionResult(activeDeviceAttribution, deviceactiveDTO.getIdfv(), Boolean.FALSE);
                }
            }

            /**
             * 开启关闭asa归因的情况下，asaToken才有效
             * */
            if (!attributionManager.enableAsaIntegration(deviceactiveDTO.getProjectId()) &&
                    StringUtils.hasText(deviceactiveDTO.getAsatoken())) {
                // Reached after both branches. The task is queued only when the integration check
                // returns false and an ASA token has text, and it runs without this method waiting
                // for it.
                taskExecutor.execute(new AsaTask(deviceactiveDTO));
            }
            // Only an existing attribution is updated, in memory and in the stored "clientVersion"
            // field; a fresh install attribution is not touched here.
            if (activeDeviceAttribution != null) {
                activeDeviceAttribution.setClientVersion(deviceactiveDTO.getClientVersion());
                attributionManager.updateAttributionField(activeDeviceAttribution, "clientVersion", deviceactiveDTO.getClientVersion());
            }
        } catch (Exception e) {
            // Every exception is logged together with the record and not rethrown, so the executor
            // sees the run finish normally.
            log.error("[deviceactiveLogHandler] deviceactive log handle exception,deviceactive={}", deviceactiveDTO, e);
        } finally {
            MDC.remove("traceId");
        }
    }

}
