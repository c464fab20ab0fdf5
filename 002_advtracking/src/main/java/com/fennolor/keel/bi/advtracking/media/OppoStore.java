/*
 * Connects an Android app-store ad channel to the tracking pipeline: it records clicks, uploads
 * in-app conversions and asks the channel for install attribution. Clicks are written to the BI
 * log and then sent to a per-project Kafka producer. Conversions are signed with MD5 and posted to
 * a single upload URL, using settings that init(Element) stores in fields. Attribution requests
 * are encrypted with AES, signed with RSA and sent with per-project settings that init(String,
 * Element) puts into mediaInfos. The working methods catch exceptions and log them, and they
 * return early when a project has no media entry.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.DeviceInfoEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.KafkaLogEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.OppoStoreAttributionChannel;
import com.fennolor.keel.bi.advtracking.constant.enumeration.OppoStoreAttributionCode;
import com.fennolor.keel.bi.advtracking.constant.enumeration.OppoStoreConversion;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ClickEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.OppoStoreClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.model.LastClickInfo;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.OppoStoreAttributionResponse;
import com.fennolor.keel.bi.advtracking.model.OppoStoreConversionResponse;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.RSAUtil;
import com.fennolor.keel.bi.advtracking.util.ReflectUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import okhttp3.Headers;

import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * A Spring singleton whose state is filled by the init calls and then only read by the processing
 * methods.
 */
@Service
@Slf4j
public class OppoStore implements AdvTrackingProcess, UnionChannelTrackingProcess {

    @Autowired
    CacheManager cacheManager;

    @Autowired
    KafkaManager kafkaManager;

    @Autowired
    BiLogManager biLogManager;

    /**
     * Keyed by project id; a second init for the same id replaces the earlier entry.
     */
    final Map<String, MediaInfo> mediaInfos = new HashMap<>();

    // 数据上报回传
    String conversionUploadUrl;
    /**
     * The salt is appended after the request body and timestamp before MD5 hashing to form the
     * upload signature.
     */
    String conversionSalt;
    /**
     * The AES key used to encrypt the device id sent in conversion uploads.
     */
    String conversionKey;

    @Override
    public void init(Element ele) {
        // A missing attribute gives null, and the upload code later uses that value as it is.
        conversionUploadUrl = ele.attributeValue("conversion_upload_url");
        conversionSalt = ele.attributeValue("conversion_salt");
        conversionKey = ele.attributeValue("conversion_key");
    }

    @Override
    public void init(String projectId, Element ele) {
        String mediaName = ele.attributeValue("name");
        String getAttributionUrl = ele.attributeValue("get_attribution_url");
        String appSecret = ele.attributeValue("app_secret");
        String privateKey = ele.attributeValue("private_key");
        String packageName = ele.attributeValue("package_name");

        // The constructor arguments follow the field order of MediaInfo, so reordering those
        // fields would swap the settings.
        MediaInfo mediaInfo = new MediaInfo(mediaName, getAttributionUrl, appSecret, privateKey, packageName);
        mediaInfos.put(projectId, mediaInfo);
    }

    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {

    }

    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        try {
            // Treats the incoming ts as milliseconds and stores it in seconds.
            clickImpressionDTO.setTs(clickImpressionDTO.getTs() / 1000);
            // Server time in seconds; it sets the log time, event time and entity ts, so the
            // client ts does not reach the Kafka entity's ts.
            int eventTime = DateUtil.getCurrentSecondsTime();
            // 保存bilog
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());
            clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            // The BI log is written before the Kafka send, so a click still gets logged when no
            // producer exists for the project.
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);

            // 发送到kafka
            OppoStoreClickEntity entity = new OppoStoreClickEntity();
            // The properties are copied first and then overridden: ts becomes server time, and the
            // OAID is replaced by its MD5 only when it is non-blank and not the all-zero literal,
            // otherwise the copied value stays.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            entity.setTs(eventTime);
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            if (StringUtils.hasText(clickImpressionDTO.getOaid())) {
                if (!"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getOaid())) {
                    entity.setOaid(Util.md5(clickImpressionDTO.getOaid()));
                }
            }
            // A null pid throws here, and the catch below logs it; the click has already been
            // written to the BI log by then.
            TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
            if (topicProducer == null) {
                log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
            } else {
                // The message key is the table name, a dash and the click's log id.
                topicProducer.send(MongoTableEnum.ANDROID_UNION_CLICK.getName() + '-' + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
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
        try {
            // Device id priority: the event OAID (unless all-zero) and then the upload-info OAID
            // are sent as type 2 without hashing; otherwise the event IMEI and then the
            // upload-info IMEI are MD5-hashed as type 1.
            int deviceIdType;
            String deviceId;
            // oaid imei
            if (StringUtils.hasText(zlEvent.getOaid()) && !"00000000-0000-0000-0000-000000000000".equals(zlEvent.getOaid())) {
                deviceIdType = 2;
                deviceId = zlEvent.getOaid();
            } else if (StringUtils.hasText(uploadInfo.getOaid())) {
                deviceIdType = 2;
                deviceId = uploadInfo.getOaid();
            } else if (StringUtils.hasText(zlEvent.getImei())) {
                deviceIdType = 1;
                deviceId = Util.md5(zlEvent.getImei());
            } else {
                deviceIdType = 1;
                deviceId = Util.md5(uploadInfo.getImei());
            }
            // When no usable id is found, nothing is uploaded.
            if (!StringUtils.hasText(deviceId)) {
                return;
            }

            // Pay events count only on the install day. If that day ends at second E, a receipt at
            // E is uploaded and one at E+1 is skipped. Both values are compared as seconds.
            if(OppoStoreConversion.PAY.getEvent().equals(zlEvent.getEventName())){
                //如果是充值事件,只回传设备激活当天的充值
                long endOfActiveTs = DateUtil.getSecondsOfEndDay(uploadInfo.getInstallTime(), Constant.DEFAULT_TIMEZONE); //设备激活当天最后一秒
                long conversionTs = Long.parseLong(zlEvent.getReceiveTime());
                //如果付费时间晚于激活当天，则不进行回调
                if (conversionTs > endOfActiveTs) {
                    return;
                }
            }


            String projectId = zlEvent.getProjectId();
            // The project lookup comes after the id and pay-day filters, so filtered events never
            // reach this error log.
            MediaInfo mediaInfo = mediaInfos.get(projectId);
            if (mediaInfo == null) {
                log.error("[uploadConversion] project media info not exist,projectId={},mediaProjectIds={},zlEvent={}", projectId, mediaInfos.keySet(), zlEvent);
                return;
            }

            // Event names with no matching conversion type are dropped without any log.
            OppoStoreConversion conversion = OppoStoreConversion.fromValue(zlEvent.getEventName());
            if (conversion == null) {
                return;
            }

            // The millisecond request time goes only into the signature and the header, while the
            // body timestamp is the event time converted from seconds.
            long requestTimestamp = DateUtil.getCurrentMillisTime();
            Map<String, Object> params = new HashMap<>();
            // The encrypted id goes under imei for type 1 and under ouId for type 2.
            String deviceIdAes = Util.getAesPKCS5Padding(deviceId, conversionKey);
            if (deviceIdType == 1) {
                params.put("imei", deviceIdAes);
            } else {
                params.put("ouId", deviceIdAes);
            }
            params.put("timestamp", DateUtil.secondToMillis(Integer.parseInt(zlEvent.getEventTime())));
            params.put("pkg", mediaInfo.getPackageName());
            params.put("dataType", conversion.getCode());
            params.put("channel", 1);
            params.put("type", deviceIdType);
            params.put("ascribeType", 1);
            // The channel's ad id is the creative id taken from the upload info.
            params.put("adId", uploadInfo.getCreativeId());
            if ((OppoStoreConversion.PAY.getEvent().equals(zlEvent.getEventName())) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                // Integer.valueOf rejects decimals, so an amount such as 6.5 throws here and the
                // catch below drops the whole upload.
                params.put("payAmount", Integer.valueOf(zlEvent.getCurrencyAmount()));
            }
            String requestBody = JsonUtil.objectToJson(params);
            // The same requestBody string is both hashed and posted, so the signature matches
            // whatever order the HashMap gives the JSON keys.
            String signature = Util.md5(requestBody + requestTimestamp + conversionSalt);
            Headers requestHeader = new Headers.Builder().add("signature", signature).add("timestamp", String.valueOf(requestTimestamp)).build();
            String response = HttpUtil.postJson(conversionUploadUrl, requestBody, requestHeader);
            // A null body or a non-zero ret is logged and the method returns, with no retry.
            OppoStoreConversionResponse conversionResponse = JsonUtil.jsonToObject(response, OppoStoreConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}", conversionUploadUrl, params, response, zlEvent.getLogId());
                return;
            }
            if (conversionResponse.getRet() != 0) {
                log.error("[uploadConversion] upload conversion failed,code={},msg={},url={},params={},eventLogId={}", conversionResponse.getRet(), conversionResponse.getMsg(), conversionUploadUrl, params, zlEvent.getLogId());
                return;
            }

            log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}", projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
            return;
        } catch (Exception e) {
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    @Override
    public int platformNum(String os) {
        // Returns the Android code whatever os is passed.
        return PlatformEnum.ANDROID.getCode();
    }

    @Override
    public boolean attributionTiming(DeviceactiveDTO deviceactiveDTO) {
        // Attribution runs only for activation records whose log type is STEPLOGREPORT.
        return KafkaLogEnum.STEPLOGREPORT.getCode().equals(deviceactiveDTO.getLogType());
    }

    @Override
    public LastClickInfo getAttributionInfo(DeviceactiveDTO deviceactiveDTO) {
        // Every failure path returns this object with hasClick still false.
        LastClickInfo lastClickInfo = new LastClickInfo();
        lastClickInfo.setHasClick(false);

        String projectId = deviceactiveDTO.getProjectId();
        MediaInfo mediaInfo = mediaInfos.get(projectId);
        if (mediaInfo == null) {
            log.error("[getAttributionInfo] project media info not exist,projectId={},mediaProjectIds={},zlEvent={}", projectId, mediaInfos.keySet(), deviceactiveDTO);
            return lastClickInfo;
        }

        try {
            // 请求获取归因信息
            long timestamp = DateUtil.getCurrentMillisTime();
            // TreeMaps keep the keys sorted, so each request is built in a fixed key order.
            Map<String, String> client = new TreeMap<>();
            client.put("pkg", mediaInfo.getPackageName());

            Map<String, String> dataSource = new TreeMap<>();
            if (StringUtils.hasText(deviceactiveDTO.getImei())) {
                // IMEI and OAID are added only when non-blank and go into the JSON before
                // encryption with the app secret.
                dataSource.put("imei", deviceactiveDTO.getImei());  // 明文
            }
            if (StringUtils.hasText(deviceactiveDTO.getOaid())) {
                dataSource.put("oaid", deviceactiveDTO.getOaid());
            }
            // A null userId leaves ssoid out of the request. The literal
            // "$oppo" suffix is removed, so "123$oppo" is sent as "123".
            if (deviceactiveDTO.getUserId() != null) {
                // The "\\$oppo" pattern matches only a literal dollar sign followed by oppo; other
                // text passes through unchanged.
                dataSource.put("ssoid", deviceactiveDTO.getUserId().replaceAll("\\$oppo", ""));
            }
            String data = Util.getAesNOPadding(JsonUtil.objectToJson(dataSource), mediaInfo.getAppSecret());
            // The signed string is client=<client JSON>&data=<encrypted data>&t=<millis>&,
            // trailing ampersand included. It is built by hand, so its order differs from the
            // TreeMap order of the posted body.
            StringBuilder signSource = new StringBuilder();
            signSource.append("client").append("=").append(JsonUtil.objectToJson(client)).append("&");
            signSource.append("data").append("=").append(data).append("&");
            signSource.append("t").append("=").append(timestamp).append("&");
            Map<String, Object> requestParams = new TreeMap<>();
            requestParams.put("client", client);
            requestParams.put("data", data);
            requestParams.put("t", timestamp);
            // The signature is computed from signSource and added last, so it is never part of the
            // text it signs.
            requestParams.put("sign", RSAUtil.signWithPrivateKey(signSource.toString(), mediaInfo.getPrivateKey()));
            String requestBody = JsonUtil.objectToJson(requestParams);
            // Posted with no extra headers; the signature travels inside the body.
            String response = HttpUtil.postJson(mediaInfo.getGetAttributionUrl(), requestBody, null);
            OppoStoreAttributionResponse attributionResponse = JsonUtil.jsonToObject(response, OppoStoreAttributionResponse.class);
            if (attributionResponse == null) {
                log.error("[getAttributionInfo] get attribution response is null,url={},params={},response={}", mediaInfo.getGetAttributionUrl(), requestParams, response);
                return lastClickInfo;
            }
            // A not-found code is logged only as a warning, while any other code that is not OK is
            // logged as an error; both return an unattributed result.
            if (OppoStoreAttributionCode.NOT_FOUND_DATA.getCode().equals(attributionResponse.getCode())) {
                log.warn("[getAttributionInfo] attribution info not found,projectId={},deviceId={},oaid={},imei={},logId={}", projectId, deviceactiveDTO.getDeviceId(), deviceactiveDTO.getOaid(), deviceactiveDTO.getImei(), deviceactiveDTO.getLogId());
                return lastClickInfo;
            }
            if (!OppoStoreAttributionCode.OK.getCode().equals(attributionResponse.getCode())) {
                log.error("[getAttributionInfo] get attribution failed,code={},msg={},url={},params={}", attributionResponse.getCode(), attributionResponse.getMsg(), mediaInfo.getGetAttributionUrl(), requestParams);
                return lastClickInfo;
            }

            log.info("[getAttributionInfo] get attribution success,projectId={},channel={},adId={},deviceId={},oaid={},imei={},logId={}", projectId, attributionResponse.getData().getChannel(), attributionResponse.getData().getAdId(), deviceactiveDTO.getDeviceId(), deviceactiveDTO.getOaid(), deviceactiveDTO.getImei(), deviceactiveDTO.getLogId());
            // A successful answer whose channel is UNION is still returned with hasClick false.
            if (OppoStoreAttributionChannel.UNION.getCode().equals(attributionResponse.getData().getChannel())) {
                return lastClickInfo;
            }

            lastClickInfo.setHasClick(true);
            // The attribution device field reflects which ids the activation carried, with OAID
            // first. It is empty when neither is present, for example when the match could only
            // have come from ssoid.
            if (StringUtils.hasText(deviceactiveDTO.getOaid())) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.OAID.getField());
            } else if (StringUtils.hasText(deviceactiveDTO.getImei())) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.IMEI.getField());
            } else {
                lastClickInfo.setAttributionDeviceInfo("");
            }

            // Only the media code, network name, account (the response's ownerId) and creative
            // (its adId) are set on the click entity.
            ClickEntity clickEntity = new ClickEntity();
            lastClickInfo.setClickEntity(clickEntity);
            clickEntity.setMedia(MediaEnum.OPPO_STORE.getCode());
            clickEntity.setNetworkname(MediaEnum.OPPO_STORE.getDesc());
            clickEntity.setAccount_id(attributionResponse.getData().getOwnerId());
            clickEntity.setCreative_id(attributionResponse.getData().getAdId());
            return lastClickInfo;
        } catch (Exception e) {
            // Exceptions, including a response without data, end up here and the default
            // unattributed result is returned.
            log.error("[getAttributionInfo] get attribution exception,projectId={},deviceactiveDTO={}", projectId, deviceactiveDTO, e);
        }

        return lastClickInfo;
    }

    /**
     * Per-project settings read by init(String, Element). Lombok generates the getters and an
     * all-arguments constructor in field order.
     */
    @Data
    @AllArgsConstructor
    private static class MediaInfo {
        // 媒体名称
        private String name;
        // 获取归因信息接口
        private String getAttributionUrl;
        /**
         * The AES key for the attribution data field, which is also passed to the channel.
         */
        private String appSecret;
        // 私钥
        private String privateKey;
        // 包名
        private String packageName;
    }
}
