/*
 * Handles click callbacks and in-app conversion reporting for the netease_youdao media service.
 * processClick stamps each click with the server time in seconds and picks the platform from the
 * OS string. On iOS it also picks the two newest CAIDs, then writes a BI log line. For Android or
 * iOS clicks it builds a click entity with hashed or lowercased device ids and sends it as JSON to
 * the project's Kafka click producer. uploadConversion maps an app event to a conversion action
 * and reports it with an HTTP GET to the URL that init(Element) reads, so init must run first. PC
 * clicks, web conversions and PC conversions do nothing.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.NeteaseYoudaoConversion;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.NeteaseYoudaoClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.NeteaseYoudaoConversionResponse;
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

@Service("netease_youdao")
public class NeteaseYoudao implements AdvTrackingProcess {
    private static final Logger log = LoggerFactory.getLogger(NeteaseYoudao.class);

    @Autowired
    AttributionManager attributionManager;
    @Autowired
    KafkaManager kafkaManager;
    @Autowired
    BiLogManager biLogManager;

    /**
     * Shared by all uploads; null until init(Element) runs, and stays null if the config element
     * lacks the attribute.
     */
    String conversionUploadUrl;

    @Override
    public void init(Element ele) {
        conversionUploadUrl = ele.attributeValue("conversion_upload_url");
    }

    /**
     * Does nothing; the upload URL comes only from the single-argument init.
     */
    @Override
    public void init(String projectId, Element ele) {

    }

    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {
        //网易有道页面点击数据不支持上报
    }

    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        try {
            // Divides the incoming ts by 1000, e.g. a millisecond value 1700000000123 becomes
            // 1700000000.
            clickImpressionDTO.setTs(clickImpressionDTO.getTs() / 1000);
            // One server timestamp in seconds feeds logTime, eventTime and the entity's ts and
            // tsDate, so the BI log and Kafka record agree.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            // Computed from the raw ip and ua and stored on the entity later.
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            // Case-sensitive match, so "android" or "ios" falls through to UNKNOWN and the click
            // is only BI-logged.
            if ("ANDROID".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("IOS".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
                //处理caid
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    // The decoded value is a comma list of caid_version pairs. Example:
                    // "abc_20230330,def_20220111" sorts by version descending, giving caid1=abc
                    // and caid2=def.
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = new ArrayList<>();
                    for (String caidArray : caid.split(",")) {
                        IOSCaid iosCaid = new IOSCaid();
                        caidList.add(iosCaid);
                        // Only the first two underscore segments are used; an entry without "_"
                        // gets a null version.
                        String[] caidVersion = caidArray.split("_");
                        iosCaid.setCaid(caidVersion[0]);
                        if (caidVersion.length > 1) {
                            iosCaid.setVersion(caidVersion[1]);
                        }
                    }
                    if (!caidList.isEmpty()) {
                        // Versions compare as strings. nullsFirst followed by reversed() puts
                        // entries with no version after all versioned ones.
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion, Comparator.nullsFirst(Comparator.naturalOrder())).reversed());
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid());
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid());
                        }
                    }
                }
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            // Built after platform and caid1/caid2 are set, so the BI line includes them.
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);

            biLogManager.writeClickBiLog(content);

            // Stays null for UNKNOWN platforms, which skips the Kafka send below.
            MongoTableEnum mongoTable = null;
            NeteaseYoudaoClickEntity entity = new NeteaseYoudaoClickEntity();
            // Copies matching properties, then overwrites ts with the server seconds instead of
            // the incoming ts.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    // CAIDs go to the entity as MD5 of the raw value.
                    entity.setCaid1(Util.md5(clickImpressionDTO.getCaid1()));
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(Util.md5(clickImpressionDTO.getCaid2()));
                }
                // The supplied idfa_md5 is stored only when a plain IDFA is also present and is
                // not the all-zero value.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa()) && !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa())
                        && StringUtils.hasText(clickImpressionDTO.getIdfa_md5())) {
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5().toLowerCase());
                }
                mongoTable = MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                // IMEI and Android ID are only lowercased; OAID is MD5-hashed.
                if (StringUtils.hasText(clickImpressionDTO.getImei())) {
                    entity.setImei(clickImpressionDTO.getImei().toLowerCase());
                }
                if (StringUtils.hasText(clickImpressionDTO.getOaid())) {
                    entity.setOaid(Util.md5(clickImpressionDTO.getOaid()));
                }
                if (StringUtils.hasText(clickImpressionDTO.getAndroidid())) {
                    entity.setAndroidid(clickImpressionDTO.getAndroidid().toLowerCase());
                }
                mongoTable = MongoTableEnum.ANDROID_CLICK;
            }

            if (mongoTable != null) {
                // Producers are looked up per project id; a null pid throws here and is caught by
                // the handler at the end of the method.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The message key is the table name and log id, e.g. "<table>-<logId>".
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
                }
            }
        } catch (Exception e) {
            // Every failure is only logged, so the click is dropped without being retried.
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }

    }

    /**
     * Web conversions are not reported for this media.
     */
    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {

    }

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // 映射媒体对应的应用事件到枚举类
        NeteaseYoudaoConversion conversion = NeteaseYoudaoConversion.fromValue(zlEvent.getEventName());
        // Events with no mapped conversion return before any request is built.
        if (conversion == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            Map<String, Object> params = new HashMap<>();
            // Echoes the callback parameter stored from the attributed click.
            params.put("conv_ext", uploadInfo.getCallbackParam());
            // The platform arrives as the string form of the enum code; for any other platform
            // conv_action is left out of the request.
            if (PlatformEnum.ANDROID.getCode().toString().equals(zlEvent.getPlatform())) {
                params.put("conv_action", "android_" + conversion.getCode());
            } else if (PlatformEnum.IOS.getCode().toString().equals(zlEvent.getPlatform())) {
                params.put("conv_action", "ios_" + conversion.getCode());
            }
            // receiveTime in seconds becomes milliseconds, e.g. "1700000000" gives 1700000000000.
            // A non-numeric value throws and is caught below.
            params.put("conv_time", Long.parseLong(zlEvent.getReceiveTime()) * 1000L);
            // 消费&支付事件才有支付金额
            if (NeteaseYoudaoConversion.PAY.equals(conversion) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                // The amount must be an integer string; "9.99" throws NumberFormatException, and
                // the whole upload is skipped and logged.
                params.put("order_amount", Integer.valueOf(zlEvent.getCurrencyAmount()));
                if (StringUtils.hasText(zlEvent.getTransactionId())) {
                    params.put("order_id", zlEvent.getTransactionId());
                }
            }
            // Parameters go out as a GET query to the configured URL.
            String response = HttpUtil.get(conversionUploadUrl, params, null);
            NeteaseYoudaoConversionResponse conversionResponse = JsonUtil.jsonToObject(response, NeteaseYoudaoConversionResponse.class);
            //处理返回结果，processCode为0表示转化成功
            if (conversionResponse == null || conversionResponse.getProcessCode() == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}",
                        conversionUploadUrl, params, response, zlEvent.getLogId());
            } else if (conversionResponse.getProcessCode() != 0) {
                log.error("[uploadConversion] upload conversion failed,code={},msg={},processCode={},url={},params={},eventLogId={}",
                        conversionResponse.getCode(), conversionResponse.getMsg(), conversionResponse.getProcessCode()
                        , conversionUploadUrl, params, zlEvent.getLogId());
            } else {
                log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}"
                        , projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
            }
        } catch (Exception e) {
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        //网易有道不支持pc广告
    }

    @Override
    public int platformNum(String os) {
        // Same case-sensitive mapping as processClick: anything other than "ANDROID" or "IOS"
        // gives UNKNOWN.
        if ("ANDROID".equals(os)) {
            return PlatformEnum.ANDROID.getCode();
        } else if ("IOS".equals(os)) {
            return PlatformEnum.IOS.getCode();
        }
        return PlatformEnum.UNKNOWN.getCode();
    }
}
