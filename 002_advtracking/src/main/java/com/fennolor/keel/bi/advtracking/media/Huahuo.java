/*
 * Handles click tracking and conversion reporting for another ad media channel. processClick
 * stamps a click with server time, a new log id and a platform code. For iOS it also parses the
 * CAID list into two ordered values. It then writes the BI click log and sends a click entity with
 * hashed identifiers to a Kafka topic key chosen by platform and booking flag. uploadConversion
 * maps an in-app event to a conversion type and reports it by HTTP GET to the callback URL carried
 * in the upload info, so it needs no init. Errors in both paths are logged, not thrown.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.BilibiliConversionEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.BilibiliClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.BilibiliConversionResponse;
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
import java.util.ArrayList;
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

/**
 * 花火
 */
@Service
public class Huahuo implements AdvTrackingProcess {

	private static final Logger log = LoggerFactory.getLogger(Huahuo.class);

	@Autowired
	AttributionManager attributionManager;
	@Autowired
	KafkaManager kafkaManager;
	@Autowired
	BiLogManager biLogManager;


	@Override
	public void init(Element ele) {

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
			int eventTime = DateUtil.getCurrentSecondsTime();
			clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
			clickImpressionDTO.setEventTime(String.valueOf(eventTime));
			clickImpressionDTO.setDTimezone("UTC+0800");
			// Set before serialization so the BI log line and the Kafka key share the same id.
			clickImpressionDTO.setLogId(biLogManager.getLogId());
			clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

			String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

			if("0".equals(clickImpressionDTO.getOs())) {
				clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
			} else if("1".equals(clickImpressionDTO.getOs())) {
				clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());

				// ios设备解析caid并排序
				if(StringUtils.hasText(clickImpressionDTO.getCaid())) {
					// The CAID parameter arrives URL-encoded; decoding turns "2_a%2C1_b" into
					// "2_a,1_b" before it is split.
					String caid = URLDecoder.decode(clickImpressionDTO.getCaid(),"UTF-8");

			        List<IOSCaid> caidList = new ArrayList<>();
			        // caid格式为"版本_值"，多个以逗号分隔
					if (org.apache.commons.lang3.StringUtils.isNotEmpty(caid)) {
						String[] split1 = caid.split(",");
						for (String split1String : split1) {
							// Only the first two underscore parts are used, so "2_x_y" gives
							// version "2" and value "x"; entries with no underscore are skipped.
							String[] split2 = split1String.split("_");
							if (split2.length > 1) {
								IOSCaid iosCaid = new IOSCaid();
								iosCaid.setVersion(split2[0]);
								iosCaid.setCaid(split2[1]);
								caidList.add(iosCaid);
							}
						}
					}
					if(!caidList.isEmpty()) {
						// A descending version sort puts the newest first, so "1_b,2_a" gives
						// caid1 "a" and caid2 "b"; versions compare as strings, not numbers, and a
						// third entry is ignored.
						caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());

						clickImpressionDTO.setCaid1(caidList.get(0).getCaid());
						if(caidList.size() > 1) {
							clickImpressionDTO.setCaid2(caidList.get(1).getCaid());
						}
					}
				}
			} else {
				clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
			}

			String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
			biLogManager.writeClickBiLog(content);

			// Stays null for unknown platforms, which stops processing below before any Kafka
			// send.
			MongoTableEnum mongoTable = null;

			BilibiliClickEntity entity = new BilibiliClickEntity();
			BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
			entity.setTs(eventTime);
			entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
			entity.setIpua(ipua);
			if(PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
				// CAIDs are MD5-hashed only when present; empty ones keep whatever the property
				// copy left.
				if(StringUtils.hasText(clickImpressionDTO.getCaid1())) {
					entity.setCaid1(Util.md5(clickImpressionDTO.getCaid1()));
				}
				if(StringUtils.hasText(clickImpressionDTO.getCaid2())) {
					entity.setCaid2(Util.md5(clickImpressionDTO.getCaid2()));
				}
				// The IDFA hash is stored as given unless it equals the constant below, compared
				// without regard to case.
				if(StringUtils.hasText(clickImpressionDTO.getIdfa_md5())) {
					// 排除常用值
					if(!"9f89c84a559f573636a47ff8daed0d33".equalsIgnoreCase(clickImpressionDTO.getIdfa_md5())) {
						entity.setIdfa(clickImpressionDTO.getIdfa_md5());
					}
				}
				// Booking clicks get their own tables; the chosen table name also prefixes the
				// Kafka key.
				mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK;
			} else if(PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
				// The OAID already arrives hashed, so it is stored without hashing again.
				entity.setOaid(clickImpressionDTO.getOaid_md5());
				mongoTable = clickImpressionDTO.getBooking() ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK;
			}

			// Unknown platforms end here, after the BI log line has been written.
			if(mongoTable == null) {
				return;
			}

			// If the project has no producer, the click is logged as an error and not sent.
			TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
			if(topicProducer == null) {
				log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
				return;
			}
			topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
		} catch (Exception e) {
			log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
		}
	}

	@Override
	public void uploadWebConversion(WebEventDTO webEvent) {

	}

	@Override
	public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
		// Events with no matching conversion type return without a request.
		BilibiliConversionEnum conversionEnum = BilibiliConversionEnum.getCodeByZlEvent(zlEvent.getEventName());
		if(conversionEnum == null) {
			return;
		}
		try {
			String projectId = zlEvent.getProjectId();
			// Each upload goes to the callback URL carried with the click info, not to a
			// configured endpoint.
			String url = uploadInfo.getCallback();

			Map<String, Object> params = new HashMap<>();
			params.put("conv_time", zlEvent.getEventTime());
			params.put("conv_type", conversionEnum.getCode());
			// The raw currency amount is sent only for pay events with a non-empty amount, with no
			// unit conversion.
			if(BilibiliConversionEnum.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
				params.put("conv_value", zlEvent.getCurrencyAmount());
			}

			String response = HttpUtil.get(url, params, null);
			BilibiliConversionResponse conversionResponse = JsonUtil.jsonToObject(response, BilibiliConversionResponse.class);
			if(conversionResponse == null) {
				log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}", url, params, response, zlEvent.getLogId());
				return;
			}
			// A null response or a non-zero code is logged and ends the upload; exceptions,
			// including a failed request, are caught below.
			if(conversionResponse.getCode() != 0) {
				log.error("[uploadConversion] upload conversion failed,code={},msg={},url={},params={},eventLogId={}",
						conversionResponse.getCode(), conversionResponse.getMsg(), url, params, zlEvent.getLogId());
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

		// Same os mapping as processClick: "0" to Android, "1" to iOS, and anything else to
		// unknown.
		if("0".equals(os)) {
			return PlatformEnum.ANDROID.getCode();
		} else if("1".equals(os)) {
			return PlatformEnum.IOS.getCode();
		} else {
			return PlatformEnum.UNKNOWN.getCode();
		}

	}

}
