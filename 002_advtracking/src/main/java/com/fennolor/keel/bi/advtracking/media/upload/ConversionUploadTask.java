/*
 * Runnable task that decides whether one in-app event should be reported to an ad media as a
 * conversion, and if so hands it to that media's process. run() loads the track record named by
 * the upload info and copies its secret key, source, media app key and links onto that upload
 * info. It then applies skip rules in order: organic media, missing track, the track and project
 * upload switches, client version, re-attribution conditions, minimum payment and the conversion
 * window. Pay amounts may be rewritten on the event before the upload, and each run carries its
 * own MDC traceId.
 */
package com.fennolor.keel.bi.advtracking.media.upload;

import com.fennolor.keel.bi.advtracking.config.AdvTrackingConfig;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AttributionTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.FennolorEventEnum;
import com.fennolor.keel.bi.advtracking.db.accessor.TrackInfoAccessor;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.AdvTrackingProcess;
import com.fennolor.keel.bi.advtracking.media.manager.ConversionManager;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.TrackInfo;
import com.fennolor.keel.bi.advtracking.util.DecimalUtil;
import com.fennolor.keel.bi.advtracking.util.SpringContextUtil;
import com.fennolor.keel.bi.advtracking.util.Util;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * 广告上报转化数据任务
 * 
 */
public class ConversionUploadTask implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(ConversionUploadTask.class);
	/**
	 * Collaborators are fetched from the Spring context when each task is constructed, so the task
	 * itself needs no injection.
	 */
	final TrackInfoAccessor trackInfoAccessor = SpringContextUtil.getBean(TrackInfoAccessor.class);
	final AdvTrackingConfig advTrackingConfig = SpringContextUtil.getBean(AdvTrackingConfig.class);
	final ConversionManager conversionManager = SpringContextUtil.getBean(ConversionManager.class);

	String media;
	MediaConversionUploadInfo uploadInfo;
	ZlinappeventDTO zlinappeventDTO;

	public ConversionUploadTask(String media, MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlinappeventDTO) {
		this.media = media;
		this.uploadInfo = uploadInfo;
		this.zlinappeventDTO = zlinappeventDTO;
	}

	@Override
	public void run() {
		try {
			// A fresh traceId ties together every log line of this run; the finally block removes
			// it so a reused worker thread does not carry it into the next task.
			MDC.put("traceId", Util.generateUUIDWithoutHyphen());
			String projectId = zlinappeventDTO.getProjectId();
			// Organic and union-channel organic attributions have no paid media to report to.
			if(MediaEnum.ORGANIC.getCode().equals(media) || MediaEnum.UNION_CHANNEL_ORGANIC.getCode().equals(media)){
				return;
			}
			// 转化数据相关参数获取
			if (StringUtils.isEmpty(uploadInfo.getTrackId())) {
				return;
			}
			// A non-numeric trackId makes Long.valueOf throw, which the outer catch logs.
			TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(Long.valueOf(uploadInfo.getTrackId()));
			// The event goes on only if the track exists, the track has conversion upload enabled,
			// and the manager says this event name should be uploaded for this project and
			// conversion id.
			if (trackInfo == null || !trackInfo.getUploadConversion()
					|| !conversionManager.uploadConversion(projectId, trackInfo.getConversionId(), zlinappeventDTO.getEventName())) {
				return;
			}
			// These track fields are written into the shared uploadInfo so the media process has
			// its credentials and links when it builds the request.
			uploadInfo.setSecretKey(trackInfo.getSecretKey());
			uploadInfo.setSource(trackInfo.getSource());
			uploadInfo.setMediaAppkey(trackInfo.getMediaAppKey());
			uploadInfo.setJumpLink(trackInfo.getJumpLink());
			uploadInfo.setPcJumpLink(trackInfo.getPcJumpLink());
			// When the project has client version validation on, a true result from the check
			// means the event is dropped; platform must parse as an integer.
			if(conversionManager.getClientVersionValidation(projectId) && conversionManager.clientVersionValidation(projectId, Integer.valueOf(zlinappeventDTO.getPlatform()), media, uploadInfo.getClientVersion())){
				return;
			}
			// 再归因有条件上报且未满足条件，则直接返回
			if (AttributionTypeEnum.RE_ATTRIBUTION_CONDITIONED_UPLOAD.getCode().equals(uploadInfo.getAttributionType())
					&& !trackInfo.getRetargetingAttributionState() && !Boolean.TRUE.equals(trackInfo.getReattributionConditionedUpload())) {
				return;
			}

			// 充值金额不高于阈值不上报
			if (FennolorEventEnum.PAY.getName().equals(zlinappeventDTO.getEventName()) && trackInfo.getLessPaymentNoUploadState() != null
					&& !trackInfo.getLessPaymentNoUploadState().equals(0) && StringUtils.isNotBlank(zlinappeventDTO.getCurrencyAmount())
					&& Integer.parseInt(zlinappeventDTO.getCurrencyAmount()) <= trackInfo.getLessPaymentNoUploadState()) {
				// The threshold is inclusive and 0 or null disables it; with threshold 6, an
				// amount of "6" is dropped and "7" goes on.
				return;
			}

			// 需要高价值回传,需要在项目配置的回传窗口内
			if (Boolean.TRUE.equals(trackInfo.getFakePayCallbackState()) && FennolorEventEnum.PAY.getName().equals(zlinappeventDTO.getEventName())) {
				// High-value pay callbacks use the project's own window instead of the media
				// window used in the else branch.
				Integer fakePayConversionWindow = conversionManager.getProjectFakePayCallbackWindow(zlinappeventDTO.getProjectId());
				int eventTime = Integer.parseInt(zlinappeventDTO.getEventTime());
				// With installTime 1000 and window 86400, an event at 87400 still goes on and one
				// at 87401 is dropped.
				if (eventTime > fakePayConversionWindow + uploadInfo.getInstallTime()) {
					return;
				} else {
					// 回传高价值
					if (StringUtils.isNotBlank(zlinappeventDTO.getCurrencyAmount())) {
						// The reported amount is replaced by the app-configured amount that the
						// manager derives from the original.
						Integer originalPayAmount = Integer.valueOf(zlinappeventDTO.getCurrencyAmount());
						zlinappeventDTO.setCurrencyAmount(
								String.valueOf(conversionManager.getAppFakePayCallbackAmount(zlinappeventDTO.getAdAppid(), originalPayAmount)));
					}
				}
			} else {
				// 转化事件时间超过回传窗口,不上报
				Integer conversionWindow = conversionManager.getMediaConversionWindow(projectId, zlinappeventDTO.getAdAppid(), media);
				int eventTime = Integer.parseInt(zlinappeventDTO.getEventTime());
				if (eventTime > conversionWindow + uploadInfo.getInstallTime()) {
					return;
				}

				// 支付回传金额调整
				if (FennolorEventEnum.PAY.getName().equals(zlinappeventDTO.getEventName()) && StringUtils.isNotBlank(zlinappeventDTO.getCurrencyAmount())
						&& (conversionManager.getAppPayCallbackRatioState(zlinappeventDTO.getAdAppid()) || Boolean.TRUE.equals(trackInfo.getPayCallbackRatioState()))) {
					// Adjustment applies only to pay events with an amount whose app ratio state
					// or track ratio state is on, and only at or above the app's minimum value;
					// amount 100 with ratio 0.5 is reported as 50.
					Integer originalPayAmount = Integer.valueOf(zlinappeventDTO.getCurrencyAmount());
					if (originalPayAmount >= conversionManager.getAppPayCallbackRatioMinValue(zlinappeventDTO.getAdAppid())) {
						Double appPayCallbackRatio = conversionManager.getAppPayCallbackRatio(zlinappeventDTO.getAdAppid());
						zlinappeventDTO.setCurrencyAmount(String.valueOf(DecimalUtil.getIntMultiplication(originalPayAmount, appPayCallbackRatio)));
					}
				}
			}

			// A missing process means no handler is configured for this media code, so nothing can
			// be sent.
			AdvTrackingProcess advTrackingProcess = advTrackingConfig.getAdvTrackingProcess(media);
			if (advTrackingProcess == null) {
				log.error("[mediaConversionUpload] media process not exist,media={},event={}", media, zlinappeventDTO);
				return;
			}

			// Receives the uploadInfo and event as modified above, including any rewritten
			// currency amount.
			advTrackingProcess.uploadConversion(uploadInfo, zlinappeventDTO);
		} catch (Exception e) {
			// Failures are logged with media, uploadInfo and event instead of leaving run().
			log.error("[mediaConversionUpload] upload conversion exception,media={},uploadInfo={},event={}", media, uploadInfo, zlinappeventDTO, e);
		} finally {
			MDC.remove("traceId");
		}
	}

}
