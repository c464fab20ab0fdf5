/*
 * Records Android ad clicks for an app store channel and uploads in-app conversion events to that
 * store's conversion API. init stores per-project settings in mediaInfos and schedules
 * GetAccessToken, which fetches a client-credentials token under a distributed lock and caches it.
 * uploadConversion later reads that cached token for its Bearer header, so conversions depend on
 * the refresh task having succeeded. processClick stamps each click with log metadata, writes a BI
 * log line and sends a hashed-OAID copy to the project's Kafka producer. PC clicks, PC conversions
 * and web conversions do nothing.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.HuaweiStoreConversion;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.HuaweiStoreClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.model.HuaweiStoreConversionResponse;
import com.fennolor.keel.bi.advtracking.model.HuaweiStoreOAuthTokenResponse;
import com.fennolor.keel.bi.advtracking.model.LastClickInfo;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DecimalUtil;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.ReflectUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;
import okhttp3.Headers;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 华为商店跟踪流程
 */
@Service
public class HuaweiStore implements AdvTrackingProcess, UnionChannelTrackingProcess {

  private static final Logger log = LoggerFactory.getLogger(HuaweiStore.class);

  @Autowired
  CacheManager cacheManager;

  @Autowired
  KafkaManager kafkaManager;

  @Autowired
  BiLogManager biLogManager;

  /**
   * Keyed by project id; filled by init and read both by uploadConversion and by the refresh task
   * on the scheduler thread.
   */
  final Map<String, MediaInfo> mediaInfos = new HashMap<>();

  /**
   * One thread, so refresh runs never overlap each other.
   */
  final ScheduledExecutorService refreshAccessToken = Executors.newScheduledThreadPool(1);

  @Override
  public void init(Element ele) {
    // ignore
  }

  @Override
  public void init(String projectId, Element ele) {
    String mediaName = ele.attributeValue("name");
    String conversionUploadUrl = ele.attributeValue("conversion_upload_url");
    String oauthTokenUrl = ele.attributeValue("oauth_tokan_url");
    String clientId = ele.attributeValue("client_id");
    String clientSecret = ele.attributeValue("client_secret");
    String appId = ele.attributeValue("app_id");

    MediaInfo mediaInfo = new MediaInfo(mediaName, conversionUploadUrl, oauthTokenUrl, clientId, clientSecret, appId);
    mediaInfos.put(projectId, mediaInfo);

    // Each init call schedules another task that refreshes every project in mediaInfos, first
    // immediately and then every 43,200,000 ms (12 hours).
    refreshAccessToken.scheduleAtFixedRate(new GetAccessToken(), 0, 12 * 60 * 60 * 1000, TimeUnit.MILLISECONDS);
  }

  @Override
  public void processPcClick(PcClickDTO pcClickDTO) {
    // ignore
  }

  @Override
  public void processClick(ClickImpressionDTO clickImpressionDTO) {
    try {
      // 点击上报时间戳为毫秒级，需要先将其转换为秒级
      clickImpressionDTO.setTs(clickImpressionDTO.getTs() / 1000L);

      // Server receive time in seconds; it, not the click's own ts, drives the log time and the
      // entity's ts.
      int eventTime = DateUtil.getCurrentSecondsTime();

      clickImpressionDTO.setLogTime(
          DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
      clickImpressionDTO.setEventTime(String.valueOf(eventTime));
      clickImpressionDTO.setDTimezone("UTC+0800");
      clickImpressionDTO.setLogId(biLogManager.getLogId());
      clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());
      clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
      // IP and user agent are blanked before both the BI log and the Kafka copy.
      clickImpressionDTO.setIp("");
      clickImpressionDTO.setUa("");

      // The BI log is written before the producer lookup, so a click is still logged when no
      // producer exists.
      String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
      biLogManager.writeClickBiLog(content);

      HuaweiStoreClickEntity entity = new HuaweiStoreClickEntity();
      BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
      // Overwrites the ts copied from the DTO with the server time, and tsDate holds the same
      // instant in milliseconds.
      entity.setTs(eventTime);
      entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
      // 处理oaid
      if (StringUtils.hasText(clickImpressionDTO.getOaid())
          && !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getOaid())) {
        // The OAID is replaced by its MD5 hash only when it has text and isn't the excluded
        // constant; otherwise the value copied from the DTO stays unchanged.
        entity.setOaid(Util.md5(clickImpressionDTO.getOaid()));
      }

      // A null pid throws here, which the outer catch logs.
      TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
      if (topicProducer == null) {
        log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
      } else {
        // Message key is the table name, a hyphen and the log id.
        topicProducer.send(MongoTableEnum.ANDROID_UNION_CLICK.getName() + "-" + clickImpressionDTO.getLogId(),
            JsonUtil.objectToJson(entity));
      }
    } catch (Exception e) {
      // Failures are logged and swallowed, so the caller never sees them.
      log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
    }
  }


  @Override
  public void uploadWebConversion(WebEventDTO webEvent) {

  }

  @Override
  public void uploadConversion(final MediaConversionUploadInfo uploadInfo, final ZlinappeventDTO zlEvent) {
    try {
      // 优先使用oaid，其次使用imei，都没有则不上报
      String deviceIdType = "";
      String deviceId = "";
      if (StringUtils.hasText(zlEvent.getOaid())) {
        deviceIdType = "OAID";
        deviceId = zlEvent.getOaid();
      } else if (StringUtils.hasText(uploadInfo.getOaid())) {
        deviceIdType = "OAID";
        deviceId = uploadInfo.getOaid();
      } else if (StringUtils.hasText(zlEvent.getImei())) {
        deviceIdType = "IMEI_MD5";
        deviceId = Util.md5(zlEvent.getImei());
      } else {
        // 需要对原始的iemi进行md5处理
        deviceIdType = "IMEI_MD5";
        deviceId = Util.md5(uploadInfo.getImei());
      }

      // Catches the last branch when the hash gives no text, so nothing is sent without a device
      // id.
      if (!StringUtils.hasText(deviceId)) {
        // do nothing
        return;
      }

      // 付费事件只上报激活当天内收到的
      if (HuaweiStoreConversion.PAY.getEvent().equals(zlEvent.getEventName())) {
        // Pay events count only when the receive time is at or before the end of the install day
        // in the default timezone; one second later is dropped. Receive time is used here, while
        // actionTime below uses the event time.
        long endOfActiveTs =
            DateUtil.getSecondsOfEndDay(uploadInfo.getInstallTime().intValue(), Constant.DEFAULT_TIMEZONE);
        long conversionTs = Long.parseLong(zlEvent.getReceiveTime());
        if (conversionTs > endOfActiveTs) {
          // 大于终点时间，不处理
          return;
        }
      }

      String projectId = zlEvent.getProjectId();
      // Without settings from init for this project, nothing is sent.
      MediaInfo mediaInfo = mediaInfos.get(projectId);
      if (mediaInfo == null) {
        log.error("[uploadConversion] project media info not exist,projectId={},mediaProjectIds={},zlEvent={}", projectId,
            mediaInfos.keySet(), zlEvent);
        return;
      }

      // Event names with no mapping return null and are skipped.
      HuaweiStoreConversion conversion = HuaweiStoreConversion.fromValue(zlEvent.getEventName());
      if (conversion == null) {
        // 非华为商店事件，不进行转化上发
        return;
      }

      String accessTokenKey =
          CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.MEDIA_ACCESS_TOKEN, projectId, mediaInfo.getName());
      // No token is fetched here; the value comes only from the refresh task, and string
      // concatenation turns a null value into the text "null" in the header.
      String accessToken = cacheManager.getString(accessTokenKey);

      // 鉴权通过华为应用市场提供的access token方式
      Headers requestHeader =
          new Headers.Builder().add("client_id", mediaInfo.getClientId()).add("Authorization", "Bearer " + accessToken)
              .build();

      Map<String, Object> params = new HashMap<>();
      params.put("appId", mediaInfo.getAppId());
      params.put("deviceIdType", deviceIdType);
      params.put("deviceId", deviceId);
      // 单位为毫秒
      params.put("actionTime", DateUtil.secondToMillis(Integer.parseInt(zlEvent.getEventTime())));
      params.put("actionType", conversion.getCode());
      // The callback value stored with the click is echoed back so the store can match the
      // conversion to it.
      params.put("callBack", uploadInfo.getCallbackParam());
      // 付费事件，则设置付费金额
      if (HuaweiStoreConversion.PAY.getEvent().equals(zlEvent.getEventName()) &&
          StringUtils.hasText(zlEvent.getCurrencyAmount())) {
        // 金额上报单位为元，保留2位小数，分 --> 元
        params.put("actionParam",
            String.format("[{'name':'付费金额','value':%s}]", DecimalUtil.doubleKeepTwoNumber(
                Double.valueOf(Long.parseLong(zlEvent.getCurrencyAmount()) * 1.0 / 100))));
      }

      // When present, actionParam is already a formatted string and is serialized as one; a
      // currencyAmount of "1999" cents becomes 19.99 yuan inside it.
      String requestBody = JsonUtil.objectToJson(params);
      String response = HttpUtil.postJson(mediaInfo.getConversionUploadUrl(), requestBody, requestHeader);
      HuaweiStoreConversionResponse conversionResponse = JsonUtil.jsonToObject(response, HuaweiStoreConversionResponse.class);
      // An empty or unparsable response gives null and is only logged.
      if (conversionResponse == null) {
        log.error(
            "[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}",
            mediaInfo.getConversionUploadUrl(), params, response, zlEvent.getLogId());
        return;
      }

      // Any non-zero code is a failure; there is no retry.
      if (conversionResponse.getCode() != 0) {
        log.error(
            "[uploadConversion] upload conversion failed,code={},msg={},url={},params={},eventLogId={}",
            conversionResponse.getCode(), conversionResponse.getMsg(), mediaInfo.getConversionUploadUrl(), params,
            zlEvent.getLogId());
        return;
      }

      log.info(
          "[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",
          projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(),
          zlEvent.getCurrencyAmount());

    } catch (Exception e) {
      log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
    }
  }

  @Override
  public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
    // 不支持pc事件关联
  }

  @Override
  public int platformNum(String os) {
    // Always Android, whatever os is passed.
    return PlatformEnum.ANDROID.getCode();
  }

  @Override
  public boolean attributionTiming(DeviceactiveDTO deviceactiveDTO) {
    // Attribution is always considered due, but getAttributionInfo below supplies no click info.
    return true;
  }

  @Override
  public LastClickInfo getAttributionInfo(DeviceactiveDTO deviceactiveDTO) {
    return null;
  }

  /**
   * Lombok generates getters and an all-args constructor whose parameter order must match the
   * field order used in init.
   */
  @Data
  @ToString
  @AllArgsConstructor
  private static class MediaInfo {

    private String name;

    private String conversionUploadUrl;

    private String oauthTokenUrl;

    private String clientId;

    private String clientSecret;

    private String appId;
  }

  /**
   * Runs on the scheduler thread and walks every project in mediaInfos on each run.
   */
  private class GetAccessToken implements Runnable {

    @Override
    public void run() {

      for (Map.Entry<String, MediaInfo> entry : mediaInfos.entrySet()) {
        String projectId = entry.getKey();
        MediaInfo mediaInfo = entry.getValue();

        // 拿access token时添加分布式锁，防止多实例调用造成access token生成失效
        String accessTokenLockKey =
            CacheKey
                .getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.MEDIA_ACCESS_TOKEN_LOCK, projectId,
                    mediaInfo.getName());
        String accessTokenLockValue = Util.generateUUIDWithoutHyphen();
        // If another instance holds this project's lock, the project is skipped this round and the
        // token that instance stores is used.
        Boolean lockSuccess = cacheManager.tryGetDistributedLock(accessTokenLockKey, accessTokenLockValue);
        if (!lockSuccess) {
          continue;
        }

        try {
          Map<String, Object> requestParams = new HashMap<>();
          requestParams.put("grant_type", "client_credentials");
          requestParams.put("client_id", mediaInfo.getClientId());
          requestParams.put("client_secret", mediaInfo.getClientSecret());

          String requestBody = JsonUtil.objectToJson(requestParams);
          // Client-credentials grant sent as JSON with no extra headers.
          String response = HttpUtil.postJson(mediaInfo.getOauthTokenUrl(), requestBody, null);
          HuaweiStoreOAuthTokenResponse oAuthTokenResponse =
              JsonUtil.jsonToObject(response, HuaweiStoreOAuthTokenResponse.class);
          if (oAuthTokenResponse == null) {
            log.error(
                "[run] get access token response is null,url={},clientId={},response={}",
                mediaInfo.getOauthTokenUrl(),
                mediaInfo.getClientId(), response);
            // continue inside the try still runs the finally block, so the lock is released.
            continue;
          }

          // A non-null ret marks an error response; a successful response leaves it null.
          if (oAuthTokenResponse.getRet() != null) {
            log.error(
                "[run] get access token failed,code={},msg={},url={},clientId={}",
                oAuthTokenResponse.getRet().getCode(),
                oAuthTokenResponse.getRet().getMsg(), mediaInfo.getOauthTokenUrl(),
                mediaInfo.getClientId());
            continue;
          }
          log.info("[run] get access token success,projectId={},clientId={}",
              projectId, mediaInfo.getClientId());

          // Same key uploadConversion reads, built from project id and media name.
          String accessTokenKey =
              CacheKey
                  .getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.MEDIA_ACCESS_TOKEN, projectId,
                      mediaInfo.getName());

          // 缓存24小时
          cacheManager
              .setString(accessTokenKey, 24 * 60 * 60 * 1000L, oAuthTokenResponse.getAccessToken());
        } catch (Exception e) {
          log.error("[run] get access token exception,projectId={},clientId={}", projectId,
              mediaInfo.getClientId(), e);
        } finally {
          // Releases with the same UUID that acquired the lock, so only this run's lock is freed.
          cacheManager.releaseDistributedLock(accessTokenLockKey, accessTokenLockValue);
        }
      }
    }
  }
}
