/*
 * Decides whether and how ad conversion events are reported back to media, using settings from an
 * XML element and from database tables. init reads the required defaults and the reloadable XML
 * settings. When enabled, it also starts ConversionReloadTask on a one-thread scheduler, which
 * fills the app, fake-pay, media-window and conversion-event maps from the database every 15
 * minutes. initConversionByXml is called per project to register XML-configured projects, fake-pay
 * windows and client-version rules. The public query methods read these shared maps and fall back
 * to the defaults when an entry is absent. uploadConversionRegister accepts a register event only
 * when both a Redis set-if-absent and a Mongo lookup show no earlier register for the user.
 */
package com.fennolor.keel.bi.advtracking.media.manager;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.ExprEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.FennolorEventEnum;
import com.fennolor.keel.bi.advtracking.db.entity.AppManagerEntity;
import com.fennolor.keel.bi.advtracking.db.entity.ConversionEventEntity;
import com.fennolor.keel.bi.advtracking.db.entity.FakePayMappingEntity;
import com.fennolor.keel.bi.advtracking.db.entity.MediaAttributionInfoEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ConversionRegisterEntity;
import com.fennolor.keel.bi.advtracking.db.service.AppManagerService;
import com.fennolor.keel.bi.advtracking.db.service.ConversionEventService;
import com.fennolor.keel.bi.advtracking.db.service.FakePayMappingService;
import com.fennolor.keel.bi.advtracking.db.service.MediaAttributionInfoService;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.model.AppPayCallbackRatioInfo;
import com.fennolor.keel.bi.advtracking.model.ClientVersion;
import com.fennolor.keel.bi.advtracking.model.ClientVersionValidation;
import com.fennolor.keel.bi.advtracking.model.FakePayMapping;
import com.fennolor.keel.bi.advtracking.util.DateUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 转化数据判定管理
 */
@Service
public class ConversionManager {
    private static final Logger log = LoggerFactory.getLogger(ConversionManager.class);

    @Autowired
    ConversionEventService conversionEventService;
    @Autowired
    MediaAttributionInfoService mediaAttributionInfoService;
    @Autowired
    AppManagerService appManagerService;
    @Autowired
    FakePayMappingService fakePayMappingService;
    @Autowired
    CacheManager cacheManager;
    @Autowired
    DynamicMongoTemplate dynamicMongoTemplate;

    // 以下为从xml配置文件中读取的配置
    // 这些项目的转化不再从数据库中获取
    final Set<String> xmlConfigProject = new HashSet<>();
    // 这些项目的转化回传窗口,关联xmlConfigProject
    final Map<String, Integer> xmlConfigProjectConversionWindow = new HashMap<>();

    // key :conversion id
    // value : 当前需要回传的事件name
    final Map<Long, Set<String>> conversionMap = new ConcurrentHashMap<>();
    /**
     * Events reported when no conversion id is given, or when the id has no loaded config in
     * conversionMap.
     */
    final Set<String> defalutConversionSet = new HashSet<>(Arrays.asList(FennolorEventEnum.DOWNLOAD_BUTTON_CLICK.getName(), FennolorEventEnum.INSTALL.getName(), FennolorEventEnum.REGISTER.getName(), FennolorEventEnum.PAY.getName()));
    /**
     * Filled only by the reload task from the app table. Apps with no entry get state false,
     * minimum 0 and ratio 1.0 from the getters below.
     */
    final Map<String, AppPayCallbackRatioInfo> appPayCallbackRatioInfoMap = new ConcurrentHashMap<>();

    // key:appKey ,value媒体回传窗口map
    final Map<String, Map<String, Integer>> mediaConversionWindowConfig = new ConcurrentHashMap<>();

    /**
     * Gets an entry, true or false, for every project passed to initConversionByXml. Unknown
     * projects read as false.
     */
    final Map<String, Boolean> clientVersionValidationMap = new HashMap<>();
    /**
     * Project to platform to ClientVersion. A project is only present when validation is on and it
     * has at least one version element.
     */
    final Map<String, Map<Integer, ClientVersion>> clientVersionConfig = new HashMap<>();

    /**
     * A single thread, and fixed-rate runs of one task never overlap, so the reload task never
     * races with itself.
     */
    final ScheduledExecutorService conversionConfigLoader = Executors.newScheduledThreadPool(1);

    // 目前只有支付转化用到
    final Map<String, Integer> projectFakePayCallbackWindowMap = new ConcurrentHashMap<>();

    /**
     * Not final because each reload builds a new map and swaps it in, so readers see either the
     * whole old mapping or the whole new one.
     */
    Map<String, List<FakePayMapping>> appFakePayMappingMap = new ConcurrentHashMap<>();

    // 设备激活回传的媒体列表
    Set<String> deviceactiveCallbackMediaSet = new HashSet<>();
    /**
     * Null until initReloadConfig runs. Each call replaces it with a new set.
     */
    Set<String> reAttributionTrackSet;
    /**
     * Stays null when never configured, and inSpecialTrackUploadWindow then accepts every event. A
     * later reload with a blank value keeps the previous window.
     */
    Integer reAttributionTrackUploadWindow;

    /**
     * Fallback window for fake-pay callbacks and for media without a configured window.
     */
    Integer defaultConversionWindow;
    /**
     * Holds 1000 only until init overwrites it from the required XML element.
     */
    Long defaultConversionDelayMillisecond = 1000L;

    /**
     * Both default elements are required: if either is missing, valueOf(null) throws
     * NumberFormatException before the reload task is scheduled. The task starts with zero delay,
     * so the database maps are filled once at startup and then every 900000 ms.
     */
    public void init(Element adTracking) {
        defaultConversionWindow = Integer.valueOf(adTracking.elementTextTrim("defaultConversionWindow"));
        defaultConversionDelayMillisecond = Long.valueOf(adTracking.elementTextTrim("conversionDelayMilliseconds"));
        initReloadConfig(adTracking);
        // Only the exact text "true" starts the task. Otherwise every database-backed map stays
        // empty and all lookups use the defaults.
        Boolean loadAmmpConfig = "true".equals(adTracking.elementTextTrim("loadAmmpConfig"));
        if (loadAmmpConfig) {
            conversionConfigLoader.scheduleAtFixedRate(new ConversionReloadTask(), 0, 900000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Can be called again to apply new values at runtime. Lists are split on "," with no trimming,
     * so "a, b" yields "a" and " b".
     */
    public void initReloadConfig(Element adTracking) {
        String reAttributionTrack = adTracking.elementTextTrim("reAttributionTrack");
        if (StringUtils.hasText(reAttributionTrack)) {
            reAttributionTrackSet = new HashSet<>(Arrays.asList(reAttributionTrack.split(",")));
        } else {
            reAttributionTrackSet = new HashSet<>();
        }
        String reAttributionTrackUploadWindowStr = adTracking.elementTextTrim("reAttributionTrackUploadWindow");
        if (StringUtils.hasText(reAttributionTrackUploadWindowStr)) {
            reAttributionTrackUploadWindow = Integer.valueOf(reAttributionTrackUploadWindowStr);
        }

        String deviceactiveCallbackMedia = adTracking.elementTextTrim("deviceactiveCallbackMedia");
        if (StringUtils.hasText(deviceactiveCallbackMedia)) {
            deviceactiveCallbackMediaSet = new HashSet<>(Arrays.asList(deviceactiveCallbackMedia.split(",")));
        } else {
            deviceactiveCallbackMediaSet = new HashSet<>();
        }
        log.info("reload conversion config success,reAttributionTrackSet={},reAttributionTrackUploadWindow={},deviceactiveCallbackMedia={}", reAttributionTrackSet, reAttributionTrackUploadWindow, deviceactiveCallbackMedia);
    }

    /**
     * attributionByConfig is unboxed, so it must not be null. When it is true, every event of the
     * project is uploaded and its window comes from the conversion_window attribute, or "2592000"
     * when the attribute is absent.
     */
    public void initConversionByXml(String projectId, Boolean attributionByConfig, Element projectElement) {
        if (attributionByConfig) {
            xmlConfigProject.add(projectId);
            String conversionWindow = projectElement.attributeValue("conversion_window", "2592000");
            xmlConfigProjectConversionWindow.put(projectId, Integer.valueOf(conversionWindow));
        }
        String fakePayCallbackWindow = projectElement.attributeValue("fake_pay_callback_window");
        if (StringUtils.hasText(fakePayCallbackWindow)) {
            projectFakePayCallbackWindowMap.put(projectId, Integer.valueOf(fakePayCallbackWindow));
        }

        // Only the value "1" enables the check. The flag is stored either way, and disabled
        // projects return before any version rules are parsed.
        boolean clientVersionValidation = "1".equals(projectElement.attributeValue("client_version_validation"));
        clientVersionValidationMap.put(projectId, clientVersionValidation);
        if (!clientVersionValidation) {
            return;
        }

        // Each version element becomes one ClientVersion keyed by platform; a second element for
        // the same platform replaces the first. Example rule: platform 1, version_regex with a
        // named group major, media X, validation field major, expr GE, value 3.
        for (Object clientVersionValidationPartObj : projectElement.selectNodes("./client_version_validation/version")) {
            Element versionElement = (Element) clientVersionValidationPartObj;
            // Created inside the loop, so a project with validation on but no version elements
            // gets no config and always fails validation.
            Map<Integer, ClientVersion> clientVersionMap = clientVersionConfig.computeIfAbsent(projectId, k -> new HashMap<>());
            ClientVersion clientVersion = new ClientVersion();
            clientVersion.setPlatform(Integer.valueOf(versionElement.attributeValue("platform")));
            clientVersion.setVersionRegex(Pattern.compile(versionElement.attributeValue("version_regex")));
            clientVersionMap.put(clientVersion.getPlatform(), clientVersion);

            for (Element mediaElement : versionElement.elements("media")) {
                String mediaCode = mediaElement.attributeValue("name");
                // Rules for the same media name within one version element are appended to the
                // same list. A media element with no validation children leaves an empty list,
                // which later validates as true.
                List<ClientVersionValidation> mediaValidation = clientVersion.getMediaValidations().computeIfAbsent(mediaCode, k -> new ArrayList<>());
                for (Element validationElement : mediaElement.elements("validation")) {
                    ClientVersionValidation validation = new ClientVersionValidation();
                    validation.setField(validationElement.attributeValue("field"));
                    validation.setExpr(ExprEnum.fromValue(validationElement.attributeValue("expr")));
                    validation.setValue(validationElement.attributeValue("value"));
                    mediaValidation.add(validation);
                }
            }
        }
    }

    /**
     * Returns the project's fake_pay_callback_window from XML, or defaultConversionWindow when
     * none was set.
     */
    public Integer getProjectFakePayCallbackWindow(String projectId) {
        Integer projectFakePayCallbackWindow = projectFakePayCallbackWindowMap.get(projectId);
        if (projectFakePayCallbackWindow == null) {
            return defaultConversionWindow;
        }
        return projectFakePayCallbackWindow;
    }

    /**
     * Ranges are half-open [min, max), and the first matching mapping in load order wins. Example:
     * min 100, max 600, callback 1 gives 1 for 300, but 600 falls through and returns 600 unless
     * another range covers it. productAmount must be non-null when the app has mappings.
     */
    public Integer getAppFakePayCallbackAmount(String appKey, Integer productAmount) {
        List<FakePayMapping> fakePayMappingList = appFakePayMappingMap.get(appKey);
        if (fakePayMappingList == null || fakePayMappingList.isEmpty()) {
            return productAmount;
        }
        for (FakePayMapping fakePayMapping : fakePayMappingList) {
            if (fakePayMapping.getProductAmountMin() <= productAmount && productAmount < fakePayMapping.getProductAmountMax()) {
                return fakePayMapping.getPayCallbackAmount();
            }
        }
        return productAmount;
    }

    public boolean getAppPayCallbackRatioState(String appKey) {
        AppPayCallbackRatioInfo appPayCallbackRatioInfo = appPayCallbackRatioInfoMap.get(appKey);
        if (appPayCallbackRatioInfo == null) {
            return false;
        }
        return appPayCallbackRatioInfo.getAppPayCallbackRatioState();
    }

    /**
     * Gives 0 both for an unknown app and for a stored null minimum.
     */
    public Integer getAppPayCallbackRatioMinValue(String appKey) {
        AppPayCallbackRatioInfo appPayCallbackRatioInfo = appPayCallbackRatioInfoMap.get(appKey);
        if (appPayCallbackRatioInfo == null) {
            return 0;
        }
        return Optional.ofNullable(appPayCallbackRatioInfo.getAppPayCallbackRatioMinValue()).orElse(0);
    }


    /**
     * Gives 1.0 both for an unknown app and for a stored null ratio.
     */
    public Double getAppPayCallbackRatio(String appKey) {
        AppPayCallbackRatioInfo appPayCallbackRatioInfo = appPayCallbackRatioInfoMap.get(appKey);
        if (appPayCallbackRatioInfo == null) {
            return 1d;
        }
        return Optional.ofNullable(appPayCallbackRatioInfo.getAppPayCallbackRatio()).orElse(1d);
    }

    /**
     * Precedence is the XML project window, then the app's per-media window from the database,
     * then the default. Example: app A with media M set to 86400 returns 86400 for M and the
     * default for any other media.
     */
    public Integer getMediaConversionWindow(String projectId, String appKey, String media) {
        if (xmlConfigProject.contains(projectId)) {
            return xmlConfigProjectConversionWindow.get(projectId);
        }
        Map<String, Integer> appMediaWindowConfig = mediaConversionWindowConfig.get(appKey);
        if (appMediaWindowConfig == null) {
            return defaultConversionWindow;
        }
        Integer mediaConversionWindow = appMediaWindowConfig.get(media);
        if (mediaConversionWindow == null) {
            return defaultConversionWindow;
        }
        return mediaConversionWindow;
    }

    /**
     * Example: conversion id 7 loaded with "register,pay" gives true for "pay" and false for
     * "install". For an XML-configured project, every event passes once an id is present.
     */
    public boolean uploadConversion(String projectId, Long conversionId, String eventName) {
        if (conversionId == null) {
            return defalutConversionSet.contains(eventName);
        }
        if (xmlConfigProject.contains(projectId)) {
            return true;
        }
        Set<String> eventNameSet = conversionMap.get(conversionId);
        if (eventNameSet == null) {
            return defalutConversionSet.contains(eventName);
        }
        return eventNameSet.contains(eventName);
    }

    /**
     * True only for media listed in deviceactiveCallbackMedia.
     */
    public boolean deviceativeUploadMedia(String media) {
        if (deviceactiveCallbackMediaSet.isEmpty()) {
            return false;
        }
        return deviceactiveCallbackMediaSet.contains(media);
    }

    /**
     * The bound is exclusive. With installTime 1000 and window 86400, eventTime 87399 passes and
     * 87400 fails.
     */
    public boolean inSpecialTrackUploadWindow(Integer installTime, Integer eventTime) {
        if (reAttributionTrackUploadWindow == null) {
            return true;
        }
        return eventTime < installTime + reAttributionTrackUploadWindow;
    }

    public Long getConversionDelayMillisecond() {
        return defaultConversionDelayMillisecond;
    }

    /**
     * Boolean.TRUE.equals turns a missing project into false.
     */
    public Boolean getClientVersionValidation(String projectId) {
        return Boolean.TRUE.equals(clientVersionValidationMap.get(projectId));
    }

    /**
     * Returns false on a blank version, on missing config at the project, platform or media level,
     * or when the regex finds no match. find() lets the regex match any substring of the version.
     * The result is true only if every rule for the media holds.
     */
    public boolean clientVersionValidation(String projectId, Integer platform, String mediaCode, String clientVersion) {
        if (!StringUtils.hasText(clientVersion)) {
            return false;
        }
        // 项目没有配置版本校验
        Map<Integer, ClientVersion> clientVersionMap = clientVersionConfig.get(projectId);
        if (clientVersionMap == null) {
            return false;
        }
        // 未配置当前端的版本校验
        ClientVersion cv = clientVersionMap.get(platform);
        if (cv == null) {
            return false;
        }
        // 未配置当前媒体的版本校验
        List<ClientVersionValidation> mediaValidation = cv.getMediaValidations().get(mediaCode);
        if (mediaValidation == null) {
            return false;
        }
        // 无法解析版本号
        Matcher clientVersionMatcher = cv.getVersionRegex().matcher(clientVersion);
        if (!clientVersionMatcher.find()) {
            return false;
        }
        boolean validationResult = true;
        for (ClientVersionValidation validation : mediaValidation) {
            // Each validation field names a regex group. Values made only of digits are compared
            // as numbers, others as strings. A null group makes the comparison throw.
            String clientVersionValue = clientVersionMatcher.group(validation.getField());
            switch (validation.getExpr()) {
                case LT:
                    // Each case ANDs its result in, so one failed rule keeps the result false for
                    // the rest of the loop.
                    validationResult &= compareVersionPart(clientVersionValue, validation.getValue()) < 0;
                    break;
                case GT:
                    validationResult &= compareVersionPart(clientVersionValue, validation.getValue()) > 0;
                    break;
                case LE:
                    validationResult &= compareVersionPart(clientVersionValue, validation.getValue()) <= 0;
                    break;
                case GE:
                    validationResult &= compareVersionPart(clientVersionValue, validation.getValue()) >= 0;
                    break;
                case EQ:
                    validationResult &= compareVersionPart(clientVersionValue, validation.getValue()) == 0;
                    break;
                default:
                    // An unrecognised expr fails the whole validation.
                    validationResult = false;
                    break;
            }
        }
        log.info("client version validation,result={},projectId={},platform={},mediaCode={},clientVersion={}", validationResult, projectId, platform, mediaCode, clientVersion);
        return validationResult;
    }

    /**
     * Both values all digits are compared as BigInteger, so "10" is greater than "9" with no
     * overflow. Otherwise the strings compare lexicographically, where "10" sorts before "9".
     */
    private static int compareVersionPart(String value, String configValue) {
        if (value.matches("\\d+") && configValue.matches("\\d+")) {
            return new BigInteger(value).compareTo(new BigInteger(configValue));
        }
        return value.compareTo(configValue);
    }

    /**
     * 判断是否是该用户的首次注册,首次注册才上报转化
     */
    public boolean uploadConversionRegister(ZlinappeventDTO zlinappeventDTO) {
        String eventLogId = zlinappeventDTO.getLogId();
        String projectId = zlinappeventDTO.getProjectId();
        String userId = zlinappeventDTO.getUserId();
        // 只上报第一条注册,在redis中存储,有效期30天
        String registerRedisKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.CONVERSION_REGISTER, projectId, userId);
        // The Redis key is claimed before Mongo is consulted, so any later register for the same
        // user is rejected here while the key lives, even when the Mongo check below fails.
        if (!cacheManager.setStringIfAbsent(registerRedisKey, 2592000000L, eventLogId)) {
            return false;
        }
        // 根据userId去mongo中再做一次判断
        Query registerQuery = new Query(Criteria.where("userId").is(userId));
        // Looks the user up in the project's register collection, so users registered before their
        // Redis key expired or existed are still rejected.
        ConversionRegisterEntity conversionRegister = dynamicMongoTemplate.findOne(projectId, registerQuery, ConversionRegisterEntity.class, MongoTableEnum.CONVERSION_REGISTER.getName());
        if (conversionRegister != null) {
            return false;
        }
        conversionRegister = new ConversionRegisterEntity();
        conversionRegister.setAppKey(zlinappeventDTO.getAdAppid());
        conversionRegister.setPlatform(zlinappeventDTO.getPlatform());
        conversionRegister.setDeviceId(zlinappeventDTO.getDeviceId());
        conversionRegister.setUserId(userId);
        conversionRegister.setEventLogId(eventLogId);
        // Stores the first register so later checks reject the user even after the Redis key
        // expires.
        dynamicMongoTemplate.save(projectId, conversionRegister, MongoTableEnum.CONVERSION_REGISTER.getName());
        return true;
    }

    /**
     * Inner class, so it writes the outer maps directly. lastCheckTimestamp starts at the smallest
     * int, so the first run's date filter covers every row.
     */
    public class ConversionReloadTask implements Runnable {
        // 上一次刷新的时间戳
        int lastCheckTimestamp = Integer.MIN_VALUE;

        @Override
        public void run() {
            // Catching every exception keeps the scheduled task alive; a run that threw out of
            // run() would stop all later executions.
            try {
                // 记录当前刷新配置的时间,作为下一次增量查询的起点
                int threadStartTimestamp = DateUtil.getCurrentSecondsTime();
                // The update-time filters below use ge, so rows updated exactly at the last start
                // time are read again rather than missed.
                String checkDate = DateUtil.zoneFormat(lastCheckTimestamp, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME);
                // app回传比例的设置
                List<AppManagerEntity> appList;
                // Incremental load: each updated app overwrites its entry. Rows deleted from the
                // table stay in the map.
                appList = appManagerService.list(Wrappers.<AppManagerEntity>lambdaQuery().ge(AppManagerEntity::getUpdateTime, checkDate));
                if (!appList.isEmpty()) {
                    for (AppManagerEntity app : appList) {
                        AppPayCallbackRatioInfo appPayCallbackRatioInfo = new AppPayCallbackRatioInfo();
                        appPayCallbackRatioInfo.setAppKey(app.getAppKey());
                        appPayCallbackRatioInfo.setAppPayCallbackRatioState(app.getPayCallbackRatioState());
                        appPayCallbackRatioInfo.setAppPayCallbackRatioMinValue(app.getPayCallbackRatioMinValue());
                        appPayCallbackRatioInfo.setAppPayCallbackRatio(app.getPayCallbackRatio());
                        appPayCallbackRatioInfoMap.put(app.getAppKey(), appPayCallbackRatioInfo);
                    }
                }

                // 每次全量重新加载
                Map<String, List<FakePayMapping>> newFakePayMappingMap = new ConcurrentHashMap<>();
                List<FakePayMappingEntity> fakePayMappingEntityList = fakePayMappingService.list();
                if (!fakePayMappingEntityList.isEmpty()) {
                    for (FakePayMappingEntity fakePayMappingEntity : fakePayMappingEntityList) {
                        List<FakePayMapping> fakePayMappingList = newFakePayMappingMap.computeIfAbsent(fakePayMappingEntity.getAppKey(), k -> new ArrayList<>());
                        FakePayMapping fakePayMapping = new FakePayMapping();
                        fakePayMappingList.add(fakePayMapping);
                        fakePayMapping.setProductAmountMin(fakePayMappingEntity.getProductAmountMin());
                        fakePayMapping.setProductAmountMax(fakePayMappingEntity.getProductAmountMax());
                        fakePayMapping.setPayCallbackAmount(fakePayMappingEntity.getPayCallbackAmount());
                    }
                }
                // The new map is swapped in only after it is fully built, so readers never see a
                // half-filled list.
                appFakePayMappingMap = newFakePayMappingMap;

                // 媒体转化回传配置
                List<MediaAttributionInfoEntity> mediaAttributionList = mediaAttributionInfoService.list(Wrappers.<MediaAttributionInfoEntity>lambdaQuery().ge(MediaAttributionInfoEntity::getUpdateTime, checkDate));
                if (!mediaAttributionList.isEmpty()) {
                    // appKey -> (媒体code - 回传窗口)
                    Map<String, Map<String, Integer>> appMediaWindowMap = new HashMap<>();
                    for (MediaAttributionInfoEntity mediaAttributionInfo : mediaAttributionList) {
                        // Each app's map starts as a copy of its current windows, so rows updated
                        // in this run are merged in rather than replacing the app's other media.
                        Map<String, Integer> mediaConversionWindowMap = appMediaWindowMap.computeIfAbsent(mediaAttributionInfo.getAppKey(), k -> new HashMap<>(mediaConversionWindowConfig.getOrDefault(k, new HashMap<>())));
                        mediaConversionWindowMap.put(mediaAttributionInfo.getMediaPlatformCode(), mediaAttributionInfo.getConversionWindow());
                    }
                    // putAll replaces the media map of each app that has any updated row with a
                    // copy of its old map merged with the updated rows. Apps with no updated row
                    // keep their old map, and deleted rows are never removed.
                    mediaConversionWindowConfig.putAll(appMediaWindowMap);
                }
                // 转化回传配置
                List<ConversionEventEntity> conversionEventList = conversionEventService.list(Wrappers.<ConversionEventEntity>lambdaQuery().ge(ConversionEventEntity::getUpdateTime, checkDate));
                if (!conversionEventList.isEmpty()) {
                    for (ConversionEventEntity conversionEvent : conversionEventList) {
                        conversionMap.put(conversionEvent.getId(), new HashSet<>(Arrays.asList(conversionEvent.getEventName().split(","))));
                    }
                }
                // Advanced only after all loads succeed. An exception skips this line, so the next
                // run re-queries from the old timestamp and repeats the incremental loads. It uses
                // the time captured at the start of the run, so rows changed during the run are
                // read again next time.
                this.lastCheckTimestamp = threadStartTimestamp;
                log.info("conversion config refresh success,conversionEvent={},mediaAttribution={},appCallbackRatioMap={}", conversionEventList, mediaAttributionList, appList);
                log.info("conversion config refresh success,appFakePayMapping={}", appFakePayMappingMap);
            } catch (Exception e) {
                log.error("conversion config refresh exception", e);
            }
        }
    }
}
