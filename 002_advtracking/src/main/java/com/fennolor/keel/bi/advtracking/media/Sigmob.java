/*
 * Handles Sigmob ad clicks and in-app conversion reporting. processClick stamps a click with
 * server time and a log id, keeps only the device identifiers of the platform chosen from the
 * numeric os code, writes a BI click log, then sends a hashed copy of the click to the project's
 * Kafka click producer. uploadConversion sends each in-app event through one of two upload paths,
 * and both of them read the endpoint URL and platform value that init(Element) stores in instance
 * fields. init(Element) must therefore run before any upload. Every failure is logged and
 * swallowed, so callers never see an exception.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.SigmobConversion;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.SigmobClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.HttpResponse;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.ReflectUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;

import java.net.URLDecoder;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class Sigmob implements AdvTrackingProcess {

	private static final Logger log = LoggerFactory.getLogger(Sigmob.class);

	@Autowired
	AttributionManager attributionManager;

	@Autowired
	KafkaManager kafkaManager;

	@Autowired
	BiLogManager biLogManager;


	/**
	 * Both values are read from the config element in init(Element) and shared by every upload
	 * path; dom4j returns null for an absent attribute, so a missing attribute leaves the field
	 * null.
	 */
	String conversionUploadUrl;
	String sourcePlatform;

	@Override
	public void init(Element ele) {
		conversionUploadUrl = ele.attributeValue("conversion_upload_url");
		sourcePlatform = ele.attributeValue("source_platform");
	}

	@Override
	public void init(String projectId, Element ele) {

	}

	@Override
	public void processPcClick(PcClickDTO pcClickDTO) {

	}

	/**
	 * Enriches the DTO in place, logs it, then builds a separate entity for Kafka; the DTO and the
	 * entity end up with different identifier forms (raw in the log, hashed in the entity).
	 */
	@Override
	public void processClick(ClickImpressionDTO clickImpressionDTO) {
		try {
			clickImpressionDTO.setTs(clickImpressionDTO.getTs());
			int eventTime = DateUtil.getCurrentSecondsTime();
			clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
			clickImpressionDTO.setEventTime(String.valueOf(eventTime));
			clickImpressionDTO.setDTimezone("UTC+0800");
			clickImpressionDTO.setLogId(biLogManager.getLogId());
			clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

			// The ip/ua key is taken from the raw request fields and stored only on the entity,
			// not in the BI log.
			String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

			// The os code "2" maps to Android and "1" to iOS, as in platformNum. Each branch
			// clears the other platform's identifiers, so neither the log nor the entity mixes
			// identifiers across platforms. Any other code keeps all fields, but it leaves
			// mongoTable null below, so no Kafka message is sent.
			if ("2".equals(clickImpressionDTO.getOs())) {
				clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
				//安卓不要caid
				clickImpressionDTO.setIdfa(null);
				clickImpressionDTO.setCaid1(null);
				clickImpressionDTO.setCaid2(null);
			} else if ("1".equals(clickImpressionDTO.getOs())) {
				clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
				clickImpressionDTO.setImei(null);
				clickImpressionDTO.setOaid(null);
				//caid
				if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
					// The caid parameter arrives as URL-encoded JSON holding a list of IOSCaid
					// entries, so it is decoded before parsing.
					String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");

					List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {
					});
					if (caidList != null && !caidList.isEmpty()) {
						// Sorting by version in descending order puts the newest caid in caid1 and
						// the next one in caid2. For example, entries with versions 1, 3 and 2
						// give caid1 from version 3 and caid2 from version 2. A single entry
						// leaves caid2 null.
						caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
						clickImpressionDTO.setCaid1(caidList.get(0).getCaid());
						if (caidList.size() > 1) {
							clickImpressionDTO.setCaid2(caidList.get(1).getCaid());
						}
					}
				}

			} else {
				clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
			}

			// The log is written before the entity is built, so it records the caid values
			// unhashed; only the entity below gets their md5.
			String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
			biLogManager.writeClickBiLog(content);//点击日志

			MongoTableEnum mongoTable = null;
			SigmobClickEntity entity = new SigmobClickEntity();
			// The entity starts as a property copy of the enriched DTO; ts is then reset to the
			// server time in seconds, and tsDate is the same instant converted to milliseconds.
			BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
			entity.setTs(eventTime);
			entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
			entity.setIpua(ipua);
			if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
				//caid
				if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
					entity.setCaid1(Util.md5(clickImpressionDTO.getCaid1()));
				}
				if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
					entity.setCaid2(Util.md5(clickImpressionDTO.getCaid2()));
				}
				//去掉空idfa
				if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5())
						&& !"9f89c84a559f573636a47ff8daed0d33".equals(clickImpressionDTO.getIdfa_md5())) {
					entity.setIdfa(clickImpressionDTO.getIdfa_md5());
				}
				// Both iOS and Android clicks go to CPA_CLICK. The table name only forms part of
				// the Kafka message key; the code here does not choose a destination with it.
				mongoTable = MongoTableEnum.CPA_CLICK;
			} else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
				//去掉空oaid
				if (StringUtils.hasText(clickImpressionDTO.getOaid_md5())
						&& !"9f89c84a559f573636a47ff8daed0d33".equals(clickImpressionDTO.getOaid_md5())) {
					entity.setOaid(clickImpressionDTO.getOaid_md5());
				}
				mongoTable = MongoTableEnum.CPA_CLICK;
			}

			if (mongoTable != null) {
				// The producer is looked up by the project id as a string; a null pid throws here
				// and ends up in the catch below. The message key is the table name, a dash and
				// the log id, so each click gets its own key.
				TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString() );
				if (topicProducer == null) {
					log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
				} else {
					topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
				}
			}

		} catch (Exception e) {
			// Any failure, from parsing the caid to sending to Kafka, is only logged; the click is
			// then neither retried nor rethrown.
			log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
		}

	}

	@Override
	public void uploadWebConversion(WebEventDTO webEvent) {

	}

	@Override
	public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
		// Event names that fromValue cannot map, and the install event itself, are dropped before
		// any request. A register event takes the two-step callback path; every other mapped event
		// makes one direct upload.
		SigmobConversion conversion = SigmobConversion.fromValue(zlEvent.getEventName());
		if (conversion == null || (SigmobConversion.INSTALL.equals(conversion))) {
			return;
		}
		try {
			if (SigmobConversion.REGISTER.getEvent().equals(zlEvent.getEventName())) {
				uploadCallback(uploadInfo, zlEvent);
			} else {
				uploadConversion(uploadInfo, conversion, zlEvent);

			}
		} catch (Exception exception) {
			log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, exception);
		}

	}

	/**
	 * Two sequential requests. First a GET is sent to the click's own callback URL with no
	 * parameters, and it must return 200. Only then is a second GET sent to conversionUploadUrl,
	 * and it must return 204. That second request reports the event with the install code, so a
	 * register event is what produces the install conversion here. If the first step fails, the
	 * second step is skipped.
	 */
	public void uploadCallback(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
		try {
			String projectId = zlEvent.getProjectId();
			/**
			 * 走原始的回调
			 */
			String url = uploadInfo.getCallback();
			HttpResponse<String> httpResponse = HttpUtil.getHttpResponse(url, null, null);
			if (httpResponse == null) {
				log.error("[uploadConversion] upload callback response is null,url={},eventLogId={}", url, zlEvent.getLogId());
				return;
			}
			if (httpResponse.getCode() != 200) {
				log.error("[uploadConversion] upload callback failed,code={},msg={},content={},url={},eventLogId={}",
						httpResponse.getCode(), httpResponse.getMsg(), httpResponse.getData(), url, zlEvent.getLogId());
				return;
			}

			log.info("[uploadConversion] upload callback success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",
					projectId, SigmobConversion.REGISTER.getCode(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());

			url = conversionUploadUrl;
			// The fixed keys and values match the ones in the other upload overload; only the "e"
			// code differs between the two paths.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("_uniq_key", "sig_active");
			params.put("_ac_type", 80);
			params.put("_user_id", 0);
			params.put("platform", sourcePlatform);
			params.put("clickid", uploadInfo.getClickId());
			params.put("e", SigmobConversion.INSTALL.getCode());
			httpResponse = HttpUtil.getHttpResponse(url, params, null);
			if (httpResponse == null) {
				log.error("[uploadConversion] upload conversion response is null,url={},params={},eventLogId={}", url, params, zlEvent.getLogId());
				return;
			}
			if (httpResponse.getCode() != 204) {
				log.error("[uploadConversion] upload conversion failed,code={},msg={},content={},url={},params={},eventLogId={}",
						httpResponse.getCode(), httpResponse.getMsg(), httpResponse.getData(), url, params, zlEvent.getLogId());
				return;
			}

			log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",
					projectId, SigmobConversion.INSTALL.getCode(), zlEvent.getDeviceId(), SigmobConversion.INSTALL.getEvent(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
		} catch (Exception exception) {
			log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, exception);
		}
	}

	/**
	 * Makes one GET to conversionUploadUrl with the conversion's code as "e"; only a 204 response
	 * counts as success.
	 */
	public void uploadConversion(MediaConversionUploadInfo uploadInfo, SigmobConversion conversion, ZlinappeventDTO zlEvent) {
		try {
			String projectId = zlEvent.getProjectId();

			String url = conversionUploadUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("_uniq_key", "sig_active");
			params.put("_ac_type", 80);
			params.put("_user_id", 0);
			params.put("platform", sourcePlatform);
			params.put("clickid", uploadInfo.getClickId());
			params.put("e", conversion.getCode());
			//支付
			if (SigmobConversion.PAY.getEvent().equals(zlEvent.getEventName())
					&& StringUtils.hasText(zlEvent.getCurrencyAmount())) {
				params.put("currency_type", "CNY");
				params.put("currency_amount", Integer.valueOf(zlEvent.getCurrencyAmount()));
			}

			HttpResponse<String> httpResponse = HttpUtil.getHttpResponse(url, params, null);
			if (httpResponse == null) {
				log.error("[uploadConversion] upload conversion response is null,url={},params={},eventLogId={}", url, params, zlEvent.getLogId());
				return;
			}
			if (httpResponse.getCode() != 204) {
				log.error("[uploadConversion] upload conversion failed,code={},msg={},content={},url={},params={},eventLogId={}",
						httpResponse.getCode(), httpResponse.getMsg(), httpResponse.getData(), url, params, zlEvent.getLogId());
				return;
			}

			log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",
					projectId, conversion.getCode(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
		} catch (Exception exception) {
			log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, exception);
		}
	}

	@Override
	public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

	}

	/**
	 * Uses the same os-code mapping as processClick: "2" for Android, "1" for iOS, and anything
	 * else (including null) for unknown.
	 */
	@Override
	public int platformNum(String os) {
		if ("2".equals(os)) {
			return PlatformEnum.ANDROID.getCode();
		} else if ("1".equals(os)) {
			return PlatformEnum.IOS.getCode();
		} else {
			return PlatformEnum.UNKNOWN.getCode();
		}
	}
}
