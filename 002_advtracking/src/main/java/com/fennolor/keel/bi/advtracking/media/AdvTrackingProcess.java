/*
 * Declares the operations one advertising media integration provides: configuration from a dom4j
 * XML element, with or without a global app id; handling of web clicks and of app clicks and
 * impressions; uploading conversions built from web events or zlinappevent logs; and mapping an OS
 * string to a platform number.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;

import org.dom4j.Element;

public interface AdvTrackingProcess {

	void init(Element config);

	void init(String globalAppId, Element config);

	/**
	 * 处理网页点击事件
	 *
	 * @param pcClick 点击参数
	 */
	void processPcClick(PcClickDTO pcClick);

	/**
	 * 处理点击 app点击&展示
	 *
	 * @param clickParam 点击参数
	 */
	void processClick(ClickImpressionDTO clickParam);

	/**
	 * 上传pc平台转化数据
	 *
	 * @param param pc事件参数
	 */
	void uploadWebConversion(WebEventDTO param);

	void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlinappevent);

	void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlinappevent);

	int platformNum(String os);

}
