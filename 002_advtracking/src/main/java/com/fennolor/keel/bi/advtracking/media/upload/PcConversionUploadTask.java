/*
 * Runnable task that reports one event as a PC-side conversion to its media's process. It has no
 * track lookup: it skips organic media, then asks the conversion manager whether the project
 * uploads this event name. After that it drops events past the media's conversion window counted
 * from the install time, and finally calls the process's PC upload. A traceId sits in the MDC for
 * the run, and exceptions are logged instead of rethrown.
 */
package com.fennolor.keel.bi.advtracking.media.upload;

import com.fennolor.keel.bi.advtracking.config.AdvTrackingConfig;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.AdvTrackingProcess;
import com.fennolor.keel.bi.advtracking.media.manager.ConversionManager;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.util.SpringContextUtil;
import com.fennolor.keel.bi.advtracking.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * 广告上报PC转化数据任务
 * 
 */
public class PcConversionUploadTask implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(PcConversionUploadTask.class);
	final AdvTrackingConfig advTrackingConfig = SpringContextUtil.getBean(AdvTrackingConfig.class);
	final ConversionManager conversionManager = SpringContextUtil.getBean(ConversionManager.class);

	String media;
	MediaPcConversionUploadInfo uploadInfo;
	ZlinappeventDTO zlinappeventDTO;

	public PcConversionUploadTask(String media, MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlinappeventDTO) {
		this.media = media;
		this.uploadInfo = uploadInfo;
		this.zlinappeventDTO = zlinappeventDTO;
	}

	@Override
	public void run() {
		try {
			MDC.put("traceId", Util.generateUUIDWithoutHyphen());
			// Only plain organic is skipped here, not the union-channel organic code.
			if (MediaEnum.ORGANIC.getCode().equals(media)) {
				return;
			}

			String projectId = zlinappeventDTO.getProjectId();
			// 判断该事件是否需要上报
			if (!conversionManager.uploadConversion(projectId, null, zlinappeventDTO.getEventName())) {
				return;
			}

			// 转化事件时间超过回传窗口,不上报
			Integer conversionWindow = conversionManager.getMediaConversionWindow(projectId, zlinappeventDTO.getAdAppid(), media);
			int eventTime = Integer.parseInt(zlinappeventDTO.getEventTime());
			// With installTime 500 and window 100, event time 600 is uploaded and 601 is dropped.
			if (eventTime > conversionWindow + uploadInfo.getInstallTime()) {
				return;
			}

			AdvTrackingProcess advTrackingProcess = advTrackingConfig.getAdvTrackingProcess(media);
			if (advTrackingProcess == null) {
				log.error("[pcConversionUploadTask] media process not exist,media={},event={}", media, zlinappeventDTO);
				return;
			}

			// Passes the PC upload info unchanged, since this task never copies track fields into
			// it.
			advTrackingProcess.uploadPcConversion(uploadInfo, zlinappeventDTO);
		} catch (Exception e) {
			log.error("[pcConversionUploadTask] upload conversion exception,media={},uploadInfo={},event={}", media, uploadInfo, zlinappeventDTO, e);
		} finally {
			MDC.remove("traceId");
		}
	}

}
