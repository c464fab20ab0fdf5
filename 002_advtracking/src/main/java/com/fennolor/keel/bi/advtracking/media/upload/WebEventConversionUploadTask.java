/*
 * Runnable task that forwards one web event to the media named inside its JSON event value. run()
 * parses the event value into a map and reads its "media" key. It skips null, blank or organic
 * media, then passes the whole DTO to that media process's web upload. Exceptions are not caught
 * here and leave run(); finally only removes the traceId.
 */
package com.fennolor.keel.bi.advtracking.media.upload;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.config.AdvTrackingConfig;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.media.AdvTrackingProcess;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.SpringContextUtil;
import com.fennolor.keel.bi.advtracking.util.Util;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.StringUtils;

/**
 * web事件上报转化数据任务
 * 
 */
public class WebEventConversionUploadTask implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(WebEventConversionUploadTask.class);
	final AdvTrackingConfig advTrackingConfig = SpringContextUtil.getBean(AdvTrackingConfig.class);
	final WebEventDTO webEventDTO;
	
	public WebEventConversionUploadTask(WebEventDTO webEventDTO) {
		this.webEventDTO = webEventDTO;
	}

	@Override
	public void run() {
		try {
			MDC.put("traceId", Util.generateUUIDWithoutHyphen());
			
			Map<String,Object> eventValue = JsonUtil.jsonToObject(webEventDTO.getEventValue(), new TypeReference<Map<String,Object>>(){});
			
			// A null parse result ends the task with nothing uploaded.
			if(eventValue == null) {
				return;
			}
			
			Object media = eventValue.get("media");
			// The value may be any JSON type, so its toString() form is used both for the checks
			// and for the process lookup.
			if (media == null || !StringUtils.hasText(media.toString())
					|| MediaEnum.ORGANIC.getCode().equals(media.toString())) {
				return;
			}

			AdvTrackingProcess advTrackingProcess = advTrackingConfig.getAdvTrackingProcess(media.toString());
			if (advTrackingProcess == null) {
				log.error("[mediaConversionUpload] media process not exist,media={},event={}", media, webEventDTO);
				return;
			}

			// Receives the original DTO; the parsed map is used only to pick the media.
			advTrackingProcess.uploadWebConversion(webEventDTO);
		} finally {
			MDC.remove("traceId");
		}
	}

}
