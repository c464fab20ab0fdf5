/*
 * Records ad clicks and reports in-app conversions for one ad medium, registered under the bean
 * name "taptap". processClick stamps the incoming click with the current server time, a log id and
 * a platform taken from its numeric os code, then writes the BI click log. It then copies the
 * click into a click entity with MD5-hashed device ids and publishes that entity as JSON through
 * the project's Kafka click producer. uploadConversion maps an in-app event name to a conversion
 * code, sends it with HttpUtil.get to the callback URL stored with the click, and checks the Code
 * field of the JSON reply. Exceptions inside the main work of both methods are logged rather than
 * rethrown.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.TapTapConversionEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.TapTapClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.TapTapConversionResponse;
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

/**
 * The per-project init, PC click, web conversion and PC conversion hooks of AdvTrackingProcess are
 * empty here, so calling them has no effect for this medium.
 */
@Service("taptap")
public class Taptap implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(Taptap.class);

    @Autowired
    AttributionManager attributionManager;

    @Autowired
    KafkaManager kafkaManager;

    @Autowired
    BiLogManager biLogManager;

    /**
     * Filled from the organicConversionUploadUrl attribute of the configuration element by
     * init(Element). It is null before that call, or when the attribute is absent.
     */
    String organicConversionUploadUrl;

    @Override
    public void init(Element ele) {
        organicConversionUploadUrl = ele.attributeValue("organicConversionUploadUrl");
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
            // One seconds timestamp is taken once and reused for logTime, eventTime and the
            // entity's ts and tsDate, so the BI log line and the Kafka record carry the same
            // instant.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            // The timezone label is fixed text and is not derived from Constant.DEFAULT_TIMEZONE
            // used on the line above.
            clickImpressionDTO.setDTimezone("UTC+0800");
            // 设置 logId
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            // 设备唯一标识
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            //操作系统 0 Android 1 IOS
            if ("0".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("1".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
                // The caid parameter is URL-encoded JSON. It is decoded as UTF-8, parsed into a
                // list of IOSCaid, and sorted by version in descending order. For example,
                // versions [1, 3, 2] sort to [3, 2, 1], so caid1 gets the version-3 value and
                // caid2 the version-2 value. A one-element list leaves caid2 unset. A decoding
                // exception goes to the outer catch, so that click is neither BI-logged nor
                // published.
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {});
                    if (caidList != null && !caidList.isEmpty()) {
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid());
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid());
                        }
                    }
                }
            } else {
                // Any other os value, null included, gets UNKNOWN. Such a click is still
                // BI-logged, but no table is chosen below, so nothing is published to Kafka.
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            // 写 bi 日志
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            // The BI line is built after the platform and caids are set, but before any hashing.
            // It therefore holds the raw caid1 and caid2, while the entity below stores their MD5.
            biLogManager.writeClickBiLog(content);

            // 设置表
            MongoTableEnum mongoTable = null;

            // 转换 Entity
            TapTapClickEntity entity = new TapTapClickEntity();
            // Matching properties are copied first, and the explicit setters below then overwrite
            // ts, tsDate, ipua and the device ids. Reversing this order would let the copy replace
            // the hashed values.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                // The IDFA is stored only when the raw idfa is non-blank and differs from the
                // fixed all-zero string. The value stored is the request's idfa_md5 as supplied,
                // not hashed here.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa()) && !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    // Caids, IMEI, OAID and Android id are hashed here with Util.md5 before they
                    // are stored. Blank values are left unset on the entity.
                    entity.setCaid1(Util.md5(clickImpressionDTO.getCaid1()));
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(Util.md5(clickImpressionDTO.getCaid2()));
                }
                // The table only supplies the prefix of the Kafka message key sent below. This
                // method writes nothing to Mongo directly.
                mongoTable = MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getImei())) {
                    entity.setImei(Util.md5(clickImpressionDTO.getImei()));
                }
                // The OAID follows the same rule as the IDFA: non-blank and not the fixed all-zero
                // string, then hashed.
                if (StringUtils.hasText(clickImpressionDTO.getOaid()) && !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getOaid())) {
                    entity.setOaid(Util.md5(clickImpressionDTO.getOaid()));
                }
                if (StringUtils.hasText(clickImpressionDTO.getAndroidid())) {
                    entity.setAndroidid(Util.md5(clickImpressionDTO.getAndroidid()));
                }
                mongoTable = MongoTableEnum.ANDROID_CLICK;
            }


            if (mongoTable != null) {
                // The producer is looked up by project id, so getPid() must be non-null or the
                // call throws into the catch. The message key is the table name, a dash and the
                // logId; a table named T with logId L gives the key "T-L".
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
                }
            }
        } catch (Exception e) {
            // The whole DTO is logged with the exception. The caller is not told that the click
            // failed.
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }
    }

    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {

    }

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // Event names with no conversion mapping are dropped silently, before any request is
        // built. This lookup sits outside the try block.
        TapTapConversionEnum conversionEnum = TapTapConversionEnum.getCodeByZlEvent(zlEvent.getEventName());
        if (conversionEnum == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            Map<String, Object> params = new HashMap<>();
            params.put("event_type", conversionEnum.getCode());
            // eventTime must be a decimal integer string; otherwise Integer.valueOf throws into
            // the catch and nothing is sent.
            params.put("event_timestamp", Integer.valueOf(zlEvent.getEventTime()));
            // amount is added only for the pay event with a non-blank currency amount, and it is
            // passed on as the original string.
            if (TapTapConversionEnum.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                params.put("amount", zlEvent.getCurrencyAmount());
            }
            String url = uploadInfo.getCallback();
            // The callback URL saved with the click is the endpoint, and params are passed to
            // HttpUtil.get with a null third argument.
            String response = HttpUtil.get(url, params, null);
            TapTapConversionResponse conversionResponse = JsonUtil.jsonToObject(response, TapTapConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}", url, params, response, zlEvent.getLogId());
                return;
            }
            // Only Code equal to 0 counts as success; a missing Code is treated as a failure. The
            // raw response is logged alongside the parsed fields.
            if (conversionResponse.Code == null || conversionResponse.Code != 0) {
                log.error("[uploadConversion] upload conversion failed,code={},msg={},requestId={},data={},url={},params={},response={},eventLogId={}",
                        conversionResponse.Code, conversionResponse.Message, conversionResponse.RequestId, conversionResponse.Data, url, params, response, zlEvent.getLogId());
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

    /**
     * Uses the same numeric os codes as processClick: "0" gives Android, "1" gives iOS, and
     * anything else, null included, gives unknown.
     */
    @Override
    public int platformNum(String os) {
        if ("0".equals(os)) {
            return PlatformEnum.ANDROID.getCode();
        } else if ("1".equals(os)) {
            return PlatformEnum.IOS.getCode();
        }
        return PlatformEnum.UNKNOWN.getCode();
    }
}
