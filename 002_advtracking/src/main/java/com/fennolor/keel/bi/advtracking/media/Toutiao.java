/*
 * Handles Toutiao traffic. processClick turns ts into seconds, stamps server time and a log id,
 * and sets the platform from the numeric os flag. It also unpacks CAIDs from a URL-encoded JSON
 * list and picks creative_id from mid3 or mid1, then logs the click. It forwards an entity with
 * hashed device ids to the project's Kafka click topic. uploadConversion maps an in-app event to a
 * Toutiao event type and sends a GET to the callback URL kept from the click, then logs the parsed
 * reply code.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.ToutiaoConversionEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ToutiaoClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.ToutiaoDouyinCloudConversionResponse;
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

import lombok.extern.slf4j.Slf4j;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 今日头条（巨量引擎）
 */
@Slf4j
@Service("toutiao")
public class Toutiao implements AdvTrackingProcess {

    /**
     * Field-injected by Spring; processClick uses both managers, while uploadConversion uses
     * neither.
     */
    @Autowired
    KafkaManager kafkaManager;
    @Autowired
    BiLogManager biLogManager;

    /**
     * Left empty: this media reads nothing from its configuration element.
     */
    @Override
    public void init(Element ele) {

    }

    @Override
    public void init(String projectId, Element ele) {

    }

    /**
     * PC clicks are accepted and dropped without any log.
     */
    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {

    }

    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        // Before this point ts arrives in milliseconds, and integer division drops the remainder,
        // e.g. 12345 becomes 12. The entity's ts is later replaced by server time, so the
        // converted value only reaches the BI log.
        try {
            //来源的ts是毫秒，需要转为秒
            clickImpressionDTO.setTs(clickImpressionDTO.getTs() / 1000);
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            // The log id must exist before the BI log line and the Kafka key are built, since both
            // use it.
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            //生成ipua
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            // os arrives as a code: "0" means Android and "1" means iOS; null or anything else
            // gives UNKNOWN.
            if ("0".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("1".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
                // The caid is only parsed when it has text. URLDecoder throws
                // IllegalArgumentException on a malformed escape, and the outer catch then drops
                // the whole click before the BI log is written.
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {
                    });
                    // A null or empty list leaves caid1 and caid2 as they arrived.
                    if (caidList != null && !caidList.isEmpty()) {
                        //按版本降序，caid1为最新版本
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid());
                        // With a single entry caid2 is not set here; a third or later entry is
                        // ignored.
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid());
                        }
                    }
                }
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            //creative_id优先取mid3字段，mid3为"0"时取mid1字段
            if (!"0".equals(clickImpressionDTO.getMid3())) {
                clickImpressionDTO.setCreative_id(clickImpressionDTO.getMid3());
            } else if (!"0".equals(clickImpressionDTO.getMid1())) {
                // When both mid3 and mid1 are "0", creative_id keeps whatever the click request
                // carried.
                clickImpressionDTO.setCreative_id(clickImpressionDTO.getMid1());
            }

            //biLog日志内容处理
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            // The BI log is built from the DTO and so carries the raw CAIDs; only the Kafka entity
            // receives their md5 values.
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;
            ToutiaoClickEntity entity = new ToutiaoClickEntity();
            // Same-named fields such as idfa, oaid, caid1 and caid2 are copied raw here; the
            // branches below replace them only when their checks pass.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            // This overwrites the ts converted above with the server receive time in seconds.
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);

            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    // CAIDs are hashed here with Util.md5, while idfa and oaid take the md5 value
                    // the click already carried.
                    entity.setCaid1(Util.md5(clickImpressionDTO.getCaid1()));
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(Util.md5(clickImpressionDTO.getCaid2()));
                }
                // A blank idfa, or one of all zeros, keeps the raw value copied above instead of
                // idfa_md5.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa()) &&
                        !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
                mongoTable = MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getOaid())) {
                    // A blank oaid likewise keeps the raw value copied above instead of oaid_md5.
                    entity.setOaid(clickImpressionDTO.getOaid_md5());
                }
                mongoTable = MongoTableEnum.ANDROID_CLICK;
            }

            //ios和android需要保存到mongodb进行归因
            if (mongoTable != null) {
                // getPid().toString() throws on a null pid; the catch below logs that and nothing
                // is sent.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                // With no producer configured for the project, the click stays in the BI log but
                // is not forwarded.
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The key is the table name, a hyphen and the log id, matching the format
                    // TencentPinpai uses.
                    topicProducer.send(mongoTable.getName() + '-' + clickImpressionDTO.getLogId(),
                            JsonUtil.objectToJson(entity));
                }
            }
        } catch (Exception e) {
            // Any exception thrown in the method is logged with the DTO and swallowed, so the
            // caller sees no failure.
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }
    }

    /**
     * Web conversions are not uploaded for this media.
     */
    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {

    }

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // This lookup runs outside the try, so an exception here reaches the caller. Events with
        // no Toutiao mapping return before any request is made.
        ToutiaoConversionEnum conversion = ToutiaoConversionEnum.getCodeByZlEvent(zlEvent.getEventName());
        if (conversion == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            //点击保存的callback即上报地址
            String url = uploadInfo.getCallback();
            Map<String, Object> params = new HashMap<>();
            // Platform is compared as text against the enum code's string form. A platform
            // matching neither gets no os and no device ids, but the request is still sent.
            if (PlatformEnum.IOS.getCode().toString().equals(zlEvent.getPlatform())) {
                // The os values 1 and 0 are the same codes the click used for iOS and Android.
                params.put("os", 1);
                params.put("idfa", zlEvent.getIdfa());
                params.put("caid1", zlEvent.getCaid1());
                params.put("caid2", zlEvent.getCaid2());
            } else if (PlatformEnum.ANDROID.getCode().toString().equals(zlEvent.getPlatform())) {
                params.put("os", 0);
                params.put("oaid", zlEvent.getOaid());
            }
            // The event time is passed through in whatever unit zlEvent holds it.
            params.put("conv_time", zlEvent.getEventTime());
            params.put("event_type", conversion.getCode());
            // props is only added for PAY with a non-blank amount. The amount must be an integer
            // string: "600" gives {"pay_amount":600}, while "6.00" throws NumberFormatException,
            // which the catch logs, and nothing is sent.
            if (ToutiaoConversionEnum.PAY.equals(conversion) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                Map<String, Object> payValue = new HashMap<>();
                payValue.put("pay_amount", Integer.valueOf(zlEvent.getCurrencyAmount()));
                // props is sent as a JSON string inside the query parameters, not as a nested
                // object.
                params.put("props", JsonUtil.objectToJson(payValue));
            }
            String response = HttpUtil.get(url, params, null);

            // 头条各产品的回传接口应答格式相同（code,ret,msg）
            ToutiaoDouyinCloudConversionResponse conversionResponse = JsonUtil.jsonToObject(response, ToutiaoDouyinCloudConversionResponse.class);
            // A reply that parses to null is logged together with its raw text.
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}",
                        url, params, response, zlEvent.getLogId());
            } else if (conversionResponse.getCode() != 0) {
                // Any nonzero code counts as a failure and is logged with ret, msg and the exact
                // parameters sent.
                log.error("[uploadConversion] upload conversion failed,code={},ret={},msg={},url={},params={},eventLogId={}",
                        conversionResponse.getCode(), conversionResponse.getRet(), conversionResponse.getMsg(), url, params, zlEvent.getLogId());
            } else {
                log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",
                        projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller cannot tell whether the upload
            // went through.
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    /**
     * PC conversions are not uploaded for this media.
     */
    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    @Override
    public int platformNum(String os) {
        // Mirrors the os codes processClick uses: "0" for Android, "1" for iOS, and UNKNOWN for
        // anything else, including null.
        if ("0".equals(os)) {
            return PlatformEnum.ANDROID.getCode();
        }
        if ("1".equals(os)) {
            return PlatformEnum.IOS.getCode();
        }
        return PlatformEnum.UNKNOWN.getCode();
    }
}
