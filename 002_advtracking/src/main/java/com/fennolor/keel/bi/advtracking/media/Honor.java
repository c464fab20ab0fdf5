/*
 * Handles click tracking and conversion reporting for one ad media channel. processClick stamps an
 * incoming click with server time, a new log id and a platform code, writes it to the BI click
 * log, then copies it into a click entity and sends it as JSON to the project's Kafka click
 * producer. uploadConversion maps an in-app event name to a conversion code and reports it by HTTP
 * GET to the URL read in init(Element), so init must run before uploads can reach an endpoint.
 * Failures in both paths are logged and not thrown to the caller.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.HonorConversion;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.HonorClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.HonorConversionResponse;
import com.fennolor.keel.bi.advtracking.model.LastClickInfo;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DecimalUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.ReflectUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 荣耀
 */
@Service
public class Honor implements AdvTrackingProcess, UnionChannelTrackingProcess {

	private static final Logger log = LoggerFactory.getLogger(Honor.class);

	@Autowired
	AttributionManager attributionManager;
	@Autowired
	KafkaManager kafkaManager;
	@Autowired
	BiLogManager biLogManager;

	/**
	 * Upload endpoint set by init(Element) from the conversion_upload_url attribute and read by
	 * every uploadConversion call; it stays null until init runs.
	 */
	String conversionUploadUrl;


	@Override
	public void init(Element ele) {
		conversionUploadUrl = ele.attributeValue("conversion_upload_url");
	}

	@Override
	public void init(String projectId, Element ele) {

	}

	@Override
	public void processPcClick(PcClickDTO pcClickDTO) {

	}

	@Override
	public void processClick(ClickImpressionDTO clickImpressionDTO) {

		try {
			// 处理点击事件
			clickImpressionDTO.setTs(clickImpressionDTO.getTs() / 1000); // 日志ts以秒为单位
			// Server time in seconds, not the client ts, drives the log time, eventTime and the
			// entity ts below.
			int eventTime = DateUtil.getCurrentSecondsTime();
			clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
			clickImpressionDTO.setEventTime(String.valueOf(eventTime));
			clickImpressionDTO.setDTimezone("UTC+0800");
			// The log id must be set before the DTO is serialized for the BI log, and it is reused
			// in the Kafka key, so both records carry the same id.
			clickImpressionDTO.setLogId(biLogManager.getLogId());
			clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

			String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

			// os "0" maps to Android, "1" to iOS, and anything else, including null, to unknown;
			// platformNum uses the same mapping.
			if("0".equals(clickImpressionDTO.getOs())) {
				clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
			} else if("1".equals(clickImpressionDTO.getOs())) {
				clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
			} else {
				clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
			}

			// Serialization comes after all the stamping above, so the BI log line includes the
			// platform, log id and times.
			String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
			biLogManager.writeClickBiLog(content);

			HonorClickEntity entity = new HonorClickEntity();
			BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
			entity.setTs(eventTime);
			entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
			entity.setIpua(ipua);
			// The OAID is MD5-hashed only when it has text; an empty or missing value keeps
			// whatever the property copy left.
			if(StringUtils.hasText(clickImpressionDTO.getOaid())) {
				entity.setOaid(Util.md5(clickImpressionDTO.getOaid()));
			}
			// The producer is looked up by project id; if there is none, the click is not sent,
			// but the BI log line above has already been written.
			TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
			if(topicProducer == null) {
				log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
				return;
			}
			// The key always uses the Android union click table name, whatever the platform,
			// followed by a hyphen and the log id.
			topicProducer.send(MongoTableEnum.ANDROID_UNION_CLICK.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
		} catch (Exception e) {
			log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
		}
	}

	@Override
	public void uploadWebConversion(WebEventDTO webEvent) {

	}

	@Override
	public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

		// Event names with no matching conversion return here with no request and no log.
		HonorConversion conversion = HonorConversion.fromValue(zlEvent.getEventName());
		if(conversion == null) {
			return;
		}

		try {
			String projectId = zlEvent.getProjectId();

			Map<String, Object> params = new HashMap<>();
			params.put("trackId", uploadInfo.getCallbackParam());
			params.put("conversionId", conversion.getCode());
			// receiveTime is a string of seconds, so "60" is sent as 60000 milliseconds; a
			// non-numeric value throws into the catch below.
			params.put("conversionTime", DateUtil.secondToMillis(Integer.parseInt(zlEvent.getReceiveTime())));
			params.put("advertiserId", uploadInfo.getAccountId());
			params.put("oaid", zlEvent.getOaid());

			// A pay amount is added only for the pay event with a non-empty amount; it is divided
			// by 100, so "1990" becomes 19.9 before the two-decimal call.
			if(HonorConversion.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
				params.put("payAmount", DecimalUtil.doubleKeepTwoNumber(Double.parseDouble(zlEvent.getCurrencyAmount()) / 100));
			}

			// A null or unparseable response, or a code other than 0, is logged and ends the
			// upload without a retry.
			String response = HttpUtil.get(conversionUploadUrl, params, null);
			HonorConversionResponse conversionResponse = JsonUtil.jsonToObject(response, HonorConversionResponse.class);
			if(conversionResponse == null) {
				log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}", conversionUploadUrl, params, response, zlEvent.getLogId());
				return;
			}
			if(conversionResponse.getCode() != 0) {
				log.error("[uploadConversion] upload conversion failed,code={},msg={},data={},url={},params={},eventLogId={}",
						conversionResponse.getCode(), conversionResponse.getMessage(), conversionResponse.getData(), conversionUploadUrl, params, zlEvent.getLogId());
				return;
			}
			log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",
					projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
		} catch (Exception e) {
			log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
		}

	}

	@Override
	public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

	}

	@Override
	public int platformNum(String os) {

		if("0".equals(os)) {
			return PlatformEnum.ANDROID.getCode();
		} else if("1".equals(os)) {
			return PlatformEnum.IOS.getCode();
		} else {
			return PlatformEnum.UNKNOWN.getCode();
		}

	}

	@Override
	public boolean attributionTiming(DeviceactiveDTO deviceactiveDTO) {
		// Returns true for every activation without reading it.
		return true;
	}

	@Override
	public LastClickInfo getAttributionInfo(DeviceactiveDTO deviceactiveDTO) {
		// Always returns null.
		return null;
	}

}
