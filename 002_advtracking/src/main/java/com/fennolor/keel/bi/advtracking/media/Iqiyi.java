/*
 * Handles one ad media source's click callbacks and conversion postbacks as a Spring
 * `AdvTrackingProcess` service. `processClick` stamps each click with server time, a BI log id and
 * a platform derived from `os`, and writes it as a BI click log line. It then copies the click
 * into an `IqiyiClickEntity` with hashed iOS identifiers and sends it as JSON to the project's
 * Kafka click producer. `uploadConversion` maps an in-app event to a conversion code, calls the
 * click's callback URL over HTTP and checks the JSON reply. Failures inside either method's try
 * block are logged, not rethrown.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AiqiyiConversionEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.IqiyiClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.AiqiyiConversionResponse;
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
 * 爱奇艺
 *
 */

@Service
public class Iqiyi implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(Iqiyi.class);

    @Autowired
    AttributionManager attributionManager;
    /**
     * Supplies the Kafka click producer for each project id; `processClick` needs it only when the
     * platform resolves to Android or iOS.
     */
    @Autowired
    KafkaManager kafkaManager;
    /**
     * Issues the log id that tags each click and writes the BI click log line.
     */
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
        // Everything sits in one try block, so a bad encoding, a null `pid` or a serialization
        // error drops the click after logging it; the BI log may already be written by then.
        try {
            clickImpressionDTO.setTs(clickImpressionDTO.getTs());
            // Server time in seconds, not the media's `ts`, drives `logTime`, `eventTime` and
            // later the entity's `ts` and `tsDate`.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            // Computed before the platform branch because the entity stores it whatever the
            // platform turns out to be.
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());
            // An `os` of "0" means Android and "1" means iOS; anything else, null included, gives
            // `UNKNOWN`, and only the iOS branch reads caid.
            if ("0".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("1".equalsIgnoreCase(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
                // caid
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    // The caid arrives URL-encoded; the decoded text is a comma-separated list of
                    // version_caid pairs.
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = new ArrayList<>();
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(caid)) {
                        String[] split1 = caid.split(",");
                        for (String split1String : split1) {
                            // An entry without an underscore is dropped, and text after a second
                            // underscore is ignored; "v1_aaa,bad,v2_bbb" yields two pairs.
                            String[] split2 = split1String.split("_");
                            if (split2.length > 1) {
                                IOSCaid iosCaid = new IOSCaid();
                                iosCaid.setVersion(split2[0]);
                                iosCaid.setCaid(split2[1]);
                                caidList.add(iosCaid);
                            }
                        }
                    }
                    if (!caidList.isEmpty()) {
                        // Ordered by version with the highest first, so for "v1_aaa,v2_bbb"
                        // `caid1` becomes bbb and `caid2` becomes aaa; any third entry is unused.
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

            // 写点击日志BI日志
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO,ClickImpressionDTO.class);
            // The BI log is written before the Kafka step, so clicks with an unknown platform, or
            // with no producer, still reach the BI log.
            biLogManager.writeClickBiLog(content);

            // 发送点击数据到Kafka
            MongoTableEnum mongoTable = null;
            IqiyiClickEntity entity = new IqiyiClickEntity();
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            // Overrides the `ts` copied from the DTO with the server's receive time in seconds.
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    // iOS identifiers are hashed with `Util.md5` here, so Kafka never gets the raw
                    // caid or idfa from this path.
                    entity.setCaid1(Util.md5(clickImpressionDTO.getCaid1()));
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(Util.md5(clickImpressionDTO.getCaid2()));
                }
                // The all-zero idfa and the literal "__IDFA__" are left out rather than hashed.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa()) && !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa()) && !"__IDFA__".equals(clickImpressionDTO.getIdfa())) {
                    entity.setIdfa(Util.md5(clickImpressionDTO.getIdfa()));
                }
                mongoTable = MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                // Android clicks carry only the oaid hash the media already sent, copied
                // unchanged.
                entity.setOaid(clickImpressionDTO.getOaid_md5());
                mongoTable = MongoTableEnum.ANDROID_CLICK;
            }

            // Still null for an unknown platform, so such clicks are never sent to Kafka.
            if (mongoTable != null) {
                // Producers are looked up per project; a null `pid` throws here and ends in the
                // catch block.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                    return;
                }

                // The message key joins the table name and the log id, e.g. "<table>-<logId>".
                topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
            }
        } catch (Exception e) {
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }
    }

    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {
    }

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // 转化事件枚举
        AiqiyiConversionEnum conversionEnum = AiqiyiConversionEnum.getCodeByZlEvent(zlEvent.getEventName());
        // Event names with no mapped conversion code return quietly, before any HTTP call.
        if (conversionEnum == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();

            // 参数组装
            String url = uploadInfo.getCallback();
            // Only `event_type` travels as a parameter; the rest of the attribution data must
            // already be in the callback URL.
            Map<String, Object> params = new HashMap<>();
            params.put("event_type", conversionEnum.getCode());
            // 付费金额处理
            if (AiqiyiConversionEnum.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                // For pay events the amount string replaces the URL placeholder exactly as
                // received, with no unit conversion; other events or a blank amount leave the URL
                // untouched.
                url = url.replace("__PAYMENT_AMOUNT__", zlEvent.getCurrencyAmount());
            }

            // 发送请求
            String response = HttpUtil.get(url, params, null);

            // A reply that does not parse as JSON gives null and is logged together with the raw
            // body.
            AiqiyiConversionResponse conversionResponse = JsonUtil.jsonToObject(response, AiqiyiConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}", url, params, response, zlEvent.getLogId());
                return;
            }
            // Only a `status` of exactly 200 counts as success; any other value logs the code and
            // message and stops.
            if (conversionResponse.getStatus() != 200) {
                log.error("[uploadConversion] upload conversion failed,code={},msg={},url={},params={},eventLogId={}", conversionResponse.getStatus(), conversionResponse.getMessage(), url, params, zlEvent.getLogId());
                return;
            }


            // The event name fills both the `conversionName` and `eventName` slots of the log
            // line.
            log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",
                    projectId,
                    zlEvent.getEventName(),
                    zlEvent.getDeviceId(),
                    zlEvent.getEventName(),
                    zlEvent.getLogId(),
                    zlEvent.getCurrencyAmount());
        } catch (Exception e) {
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }

    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
    }

    @Override
    public int platformNum(String os) {
        // Uses the same "0"/"1" mapping as `processClick`, case-insensitive, with `UNKNOWN` for
        // any other value including null.
        if ("0".equalsIgnoreCase(os)) {
            return PlatformEnum.ANDROID.getCode();
        }
        if ("1".equalsIgnoreCase(os)) {
            return PlatformEnum.IOS.getCode();
        }
        return PlatformEnum.UNKNOWN.getCode();
    }
}
