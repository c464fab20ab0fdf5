/*
 * Handles click tracking and conversion uploads for another media platform. processClick turns the
 * media's millisecond ts into seconds and stamps server time and a log id. It maps the os code to
 * a platform and, on iOS, keeps the two highest-version caids. It then BI-logs the raw click and
 * publishes an entity with hashed device ids to the project's Kafka click producer.
 * uploadConversion maps an in-app event to a media event code and builds query parameters signed
 * by computeSign. It sends them by HTTP GET to the URL that init(Element) stored, so that init
 * must run first.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.NeteaseMusicConversionEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.NeteaseMusicClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.NeteaseMusicConversionResponse;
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
import java.net.URLEncoder;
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
 * 网易云音乐广告平台
 */
@Service
public class NeteaseMusic implements AdvTrackingProcess
{
    private static final Logger log = LoggerFactory.getLogger(NeteaseMusic.class);

    @Autowired
    AttributionManager attributionManager;

    @Autowired
    KafkaManager kafkaManager;

    @Autowired
    BiLogManager biLogManager;

    /**
     * Set only by init(Element) and shared by every later upload on this singleton service; it
     * stays null until init runs.
     */
    String conversionUploadUrl;

    @Override
    public void init(Element ele) {
        // dom4j returns null when the element has no such attribute.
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
            //网易云监测的ts为毫秒 这里转为秒
            clickImpressionDTO.setTs(clickImpressionDTO.getTs() /1000L);
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());
            //os 0=安卓1=IOS
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());
            // An os other than "0" or "1" gets the UNKNOWN platform, which is still BI-logged but
            // matches no branch below, so it is not published.
            if ("0".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("1".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());

                //caid格式：version_caid，多个用逗号分隔
                //解析后取版本最高的两个
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    // The parameter arrives URL-encoded, so it is decoded before it is split on
                    // commas and underscores.
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = new ArrayList<>();
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(caid)) {
                        String[] split1 = caid.split(",");
                        for (String split1String : split1) {
                            String[] split2 = split1String.split("_");
                            // Entries without an underscore are dropped, and only the first two
                            // pieces are used, so "v1_abc_x" yields version v1 and caid abc.
                            if (split2.length > 1) {
                                IOSCaid iosCaid = new IOSCaid();
                                iosCaid.setVersion(split2[0]);
                                iosCaid.setCaid(split2[1]);
                                caidList.add(iosCaid);
                            }
                        }
                    }
                    if (!caidList.isEmpty()) {
                        //版本降序排序
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid());
                        // With a single parsed entry, caid2 is left unset.
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid());
                        }
                    }
                }
            } else {
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            //biLog
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            // The BI line is built from the DTO before any hashing, so it holds the raw caid1,
            // caid2, idfa, oaid, androidid and imei.
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;
            NeteaseMusicClickEntity entity = new NeteaseMusicClickEntity();
            // Matching properties, device ids included, are copied raw first; the branches below
            // then overwrite some of them with MD5 digests.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            entity.setIpua(ipua);
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                //caid做md5处理
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    // caid1 and caid2 are hashed only when they have text; otherwise they are not
                    // set here.
                    entity.setCaid1(Util.md5(clickImpressionDTO.getCaid1()));
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    entity.setCaid2(Util.md5(clickImpressionDTO.getCaid2()));
                }
                //移除无效的idfa
                if (StringUtils.hasText(clickImpressionDTO.getIdfa())
                        && !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa())) {
                    // Only a non-blank idfa other than the all-zero value is hashed into the
                    // entity; other values are not set here.
                    entity.setIdfa(Util.md5(clickImpressionDTO.getIdfa()));
                }
                mongoTable = MongoTableEnum.IOS_CLICK;
            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                //oaid、androidid、imei做md5处理
                entity.setOaid(Util.md5(clickImpressionDTO.getOaid()));
                // Unlike the iOS branch, these ids are hashed with no text check, and mac is set
                // unhashed.
                entity.setAndroidid(Util.md5(clickImpressionDTO.getAndroidid()));
                entity.setImei(Util.md5(clickImpressionDTO.getImei()));
                entity.setMac(clickImpressionDTO.getMac());
                mongoTable = MongoTableEnum.ANDROID_CLICK;
            }
            //发送kafka
            if (mongoTable != null) {
                // getPid() must be non-null, or toString throws and the catch below only logs it.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The key is the table name, a hyphen and the log id, matching the form used
                    // for other platforms.
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
                }
            }
        } catch (Exception e) {
            log.error("[processClick] process click exception,clickImpression={}",clickImpressionDTO, e);
        }
    }

    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {

    }

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // Events with no mapped media code return early, with no request and no log line.
        NeteaseMusicConversionEnum conversionEnum = NeteaseMusicConversionEnum.getCodeByZlEvent(zlEvent.getEventName());
        if (conversionEnum == null) {
            return;
        }

        try {
            String projectId = zlEvent.getProjectId();
            Map<String, Object> params = new HashMap<>();
            //平台类型
            Integer platType = 1;
            Integer source = uploadInfo.getSource();
            Integer event = conversionEnum.getCode();
            String clickId = uploadInfo.getClickId();
            String mediaAppkey = uploadInfo.getMediaAppkey();
            // eventTime must be a numeric string; anything else throws NumberFormatException,
            // which the catch below logs.
            Long timestamp = Long.parseLong(zlEvent.getEventTime());
            Long money = null; //仅付费事件需要money
            String secretKey = uploadInfo.getSecretKey();
            params.put("platType", platType);
            params.put("source", source);
            params.put("appkey", mediaAppkey);
            // The request carries the URL-encoded clickid, but computeSign gets the raw clickId; a
            // null clickId makes encode throw into the catch.
            params.put("clickid", URLEncoder.encode(clickId, "UTF-8"));
            params.put("event", event);
            params.put("timestamp", timestamp);
            // money is sent only for the PAY event with a non-blank amount, which must parse as a
            // whole number.
            if (NeteaseMusicConversionEnum.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                money = Long.parseLong(zlEvent.getCurrencyAmount());
                params.put("money", money);
            }
            // money stays null for every other event, so the signature leaves out the money
            // segment exactly when the request leaves out the parameter.
            params.put("sign", computeSign(mediaAppkey, clickId, event, money, platType, source, timestamp, secretKey));
            // The request goes to conversionUploadUrl, so init(Element) must have stored it first.
            String response = HttpUtil.get(conversionUploadUrl, params, null);
            NeteaseMusicConversionResponse conversionResponse = JsonUtil.jsonToObject(response, NeteaseMusicConversionResponse.class);
            // A response that JsonUtil cannot turn into an object is logged with the raw text and
            // dropped.
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,"
                        + "url={},params={},response={},eventLogId={}", conversionUploadUrl, params, response, zlEvent.getLogId());
                return;
            }
            // Only code 200 counts as success; any other code is logged with the media's message
            // and not retried.
            if (conversionResponse.getCode() != 200) {
                log.error("[uploadConversion] upload conversion failed,"
                                + "code={},result={},url={},params={},eventLogId={}",
                        conversionResponse.getCode(), conversionResponse.getMsg(), conversionUploadUrl, params, zlEvent.getLogId());
                return;
            }
            // conversionName and eventName both log the same event name.
            log.info("[uploadConversion] upload conversion success,"
                    + "projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}"
                , projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
        } catch (Exception e) {
            // Any exception is logged with the event and swallowed, so a failed upload never
            // reaches the caller.
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    /**
     * 签名规则：参数按参数名字典序拼接（参数名+参数值），首尾及各参数之间加上secretKey，
     * md5后转换为大写字母；money为可选参数
     */
    public String computeSign(String appKey, String clickId, Integer event, Long money, Integer platType, Integer source, Long timestamp, String secretKey) {
        // With secretKey K, appKey a, clickId c, event 1, platType 1, source 2, timestamp 3 and no
        // money, the digest input is "KappkeyaKclickidcKevent1KplatType1Ksource2Ktimestamp3K", and
        // the digest string is upper-cased.
        return Util.md5(secretKey + "appkey" + appKey
                + secretKey + "clickid" + clickId
                + secretKey + "event" + event
                + (money != null ? secretKey + "money" + money : "")
                + secretKey + "platType" + platType
                + secretKey + "source" + source
                + secretKey + "timestamp" + timestamp + secretKey).toUpperCase();
    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    @Override
    public int platformNum(String os) {
        // Uses the same os codes as processClick; a null os falls through to UNKNOWN, because
        // equals is called on the literal.
        if ("0".equals(os)) {
            return PlatformEnum.ANDROID.getCode();
        } else if ("1".equals(os)) {
            return PlatformEnum.IOS.getCode();
        } else {
            return PlatformEnum.UNKNOWN.getCode();
        }
    }
}
