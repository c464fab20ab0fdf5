/*
 * Decides which ad click, CPA channel or organic bucket each app activation, retargeting return or
 * PC event is credited to, and stores that result. Settings come from per-project XML through
 * initAttributionByXml and from database rows that AttributionReloadTask reloads every 15 minutes.
 * For mobile devices, getAttributionInfo finds an earlier record, checkAttributionInfo turns it
 * into an AttributionTypeEnum, and attribution, retargeting or a union-channel variant then locks
 * per device, matches clicks, may let toutiao, ASA or CPA comparisons replace the result, saves to
 * Mongo, refreshes the cache and writes BI logs. Cached identifier keys hold an attribution id,
 * and an id key holds the serialized record.
 */
package com.fennolor.keel.bi.advtracking.media.manager;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AsaClaimType;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AttributionTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.DeviceInfoEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaCategory;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.ProjectChannelCategory;
import com.fennolor.keel.bi.advtracking.constant.enumeration.SpecialTrackMedia;
import com.fennolor.keel.bi.advtracking.constant.enumeration.ToutiaoAttributionCode;
import com.fennolor.keel.bi.advtracking.constant.enumeration.ToutiaoConvertSource;
import com.fennolor.keel.bi.advtracking.constant.enumeration.TrackType;
import com.fennolor.keel.bi.advtracking.constant.enumeration.UnionChannelAttributionType;
import com.fennolor.keel.bi.advtracking.db.accessor.TrackInfoAccessor;
import com.fennolor.keel.bi.advtracking.db.entity.AppManagerEntity;
import com.fennolor.keel.bi.advtracking.db.entity.MediaAttributionInfoEntity;
import com.fennolor.keel.bi.advtracking.db.entity.ProjectChannelEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionCacheEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ClickEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.PcAttributionEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.PcClickEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ReinstallEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.UserAttributionEntity;
import com.fennolor.keel.bi.advtracking.db.service.AppManagerService;
import com.fennolor.keel.bi.advtracking.db.service.MediaAttributionInfoService;
import com.fennolor.keel.bi.advtracking.db.service.ProjectChannelService;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.UnionChannelTrackingProcess;
import com.fennolor.keel.bi.advtracking.model.AsaAttributionResponse;
import com.fennolor.keel.bi.advtracking.model.AsaIntegrationInfo;
import com.fennolor.keel.bi.advtracking.model.LastClickInfo;
import com.fennolor.keel.bi.advtracking.model.ProjectChannel;
import com.fennolor.keel.bi.advtracking.model.ToutiaoAttributionGetConfig;
import com.fennolor.keel.bi.advtracking.model.ToutiaoAttributionRequest;
import com.fennolor.keel.bi.advtracking.model.ToutiaoAttributionResponse;
import com.fennolor.keel.bi.advtracking.model.TrackInfo;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.IpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.SpringContextUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import static com.fennolor.keel.bi.advtracking.util.DateUtil.DTF_DATETIME;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * A Spring singleton, so every field below is shared by all calling threads and by the single
 * scheduled reload thread that rewrites the database-driven maps while requests read them.
 */
@Service
public class AttributionManager {
    private static final Logger log = LoggerFactory.getLogger(AttributionManager.class);
    /**
     * Holds four kinds of cached state: identifier keys that point at an attribution id, id keys
     * that hold serialized records, per-device distributed locks, and the shuffled bucket lists
     * and indexes used by the composite-channel methods.
     */
    @Autowired
    CacheManager cacheManager;
    /**
     * Every call on this template passes the projectId first and a collection name taken from
     * MongoTableEnum, so the same entity class is read from and written to different per-platform
     * collections.
     */
    @Autowired
    DynamicMongoTemplate dynamicMongoTemplate;
    /**
     * Supplies app rows (appKey, project, platform, online day, install and retargeting windows);
     * AttributionReloadTask reads only the rows whose update time is at or after its last
     * successful run.
     */
    @Autowired
    AppManagerService appManagerService;
    /**
     * Supplies per-app, per-media click windows, which AttributionReloadTask merges into
     * mediaClickWindowConfig.
     */
    @Autowired
    MediaAttributionInfoService mediaAttributionInfoService;
    /**
     * Supplies project channel rows; AttributionReloadTask reads all of them on every run, and
     * initChannel reads only the composite ones once at startup.
     */
    @Autowired
    ProjectChannelService projectChannelService;
    /**
     * Resolves a click's track_id to a TrackInfo, which supplies the media category and the
     * retargeting-attribution switch checked by retargeting and unionChannelRetargeting.
     */
    @Autowired
    TrackInfoAccessor trackInfoAccessor;
    /**
     * Receives the finished results: Adevent for first attributions and every PC attribution,
     * Adnewdevice when a return becomes a new attribution, Adretargeting for other returns.
     */
    @Autowired
    BiLogManager biLogManager;

    //配置项目是否要上报appsflyer
    final Map<String, String> appsFlyerUploadProject = new HashMap<>();
    /**
     * Projects whose attribution runs from XML settings; for these, isValidApp,
     * getAppInstallWindow and getMediaClickWindow read the xmlConfig maps below and ignore the
     * per-app database settings entirely.
     */
    final Set<String> xmlConfigProject = new HashSet<>();
    /**
     * Project id to the set of platform codes split from attribution_platform; a project with no
     * entry accepts no platform in isValidApp.
     */
    final Map<String, Set<String>> xmlConfigProjectPlatform = new HashMap<>();
    /**
     * Project id to the click window from click_window, default 604800, which is seven days when
     * read as seconds as validClick does.
     */
    final Map<String, Integer> xmlConfigProjectClickWindow = new HashMap<>();
    /**
     * Project id to the install window from install_window, default 2592000, thirty days when read
     * as seconds.
     */
    final Map<String, Integer> xmlConfigProjectInstallWindow = new HashMap<>();

    /**
     * One worker thread; scheduleAtFixedRate never runs two executions of the reload task at the
     * same time, so the task's own lastCheckTimestamp needs no locking.
     */
    final ScheduledExecutorService attributionConfigLoader = Executors.newScheduledThreadPool(1);
    /**
     * appKey to projectId for apps loaded from the database; an appKey that is present here is
     * what makes an app valid for non-XML projects in isValidApp.
     */
    final Map<String, Integer> attributionApps = new ConcurrentHashMap<>();
    /**
     * appKey to platform code, filled by the reload task and read by getPlatformByAppKey; null for
     * unknown keys or before the first reload.
     */
    final Map<String, Integer> appKey2PlatformMap = new ConcurrentHashMap<>();
    /**
     * Project id to the toutiao lookup settings; a project without an entry makes
     * compareAttributionResult return its input unchanged.
     */
    final Map<String, ToutiaoAttributionGetConfig> toutiaoAttributionConfigMap = new HashMap<>();
    /**
     * appKey to the app's online day as a formatted string; needMatchBookingClick parses it to
     * decide whether an event falls in the period after going online.
     */
    final Map<String, String> appOnlineDatetime = new ConcurrentHashMap<>();
    /**
     * Project id to match_all_click_window from XML, default 172800 (two days as seconds); only
     * projects passed through initAttributionByXml get an entry.
     */
    final Map<String, Integer> appMatchAllClickWindow = new HashMap<>();
    /**
     * Project id to the BI channels whose activations first try search-type clicks before any
     * click, built from the comma list in search_first_channel.
     */
    final Map<String, Set<String>> searchFirstChannelMap = new HashMap<>();
    /**
     * appKey to media code to click window; entries are merged per app on each reload and never
     * removed, so a window stays in force until a newer row replaces it.
     */
    final Map<String, Map<String, Integer>> mediaClickWindowConfig = new ConcurrentHashMap<>();
    /**
     * appKey to install window from the app rows; getAppInstallWindow treats a missing entry as
     * Integer.MAX_VALUE.
     */
    final Map<String, Integer> appInstallWindowConfig = new ConcurrentHashMap<>();
    //app下的重访窗口、重访归因窗口
    final Map<String, Integer> appRetargetingWindowMap = new ConcurrentHashMap<>();
    /**
     * appKey to the retargeting-attribution window; null or 0 means the feature is off, and
     * getAppRetargetingAttributionWindow throws in that case.
     */
    final Map<String, Integer> appRetargetingAttributionWindowMap = new ConcurrentHashMap<>();
    /**
     * Project id to union channel id to its row; not final because the reload task swaps in a
     * freshly built map each run instead of editing this one.
     */
    Map<String, Map<String, ProjectChannel>> projectUnionChannels = new HashMap<>();
    /**
     * Replaced as a whole on each reload; holds the mediaPlatformCode of every union channel row
     * that has one, grouped by project.
     */
    Map<String, Set<String>> projectUnionMediaPlatformMap = new HashMap<>(); //广告联盟投放媒体平台
    //projectId->channel id -> channel name
    Map<String, Map<String, String>> projectCpaChannelMap = new HashMap<>();
    //projectId->channelId->organic
    Map<String, Map<String, Integer>> projectCompositeChannelMap = new HashMap<>();
    /**
     * Projects whose reattribution_conditioned_upload attribute is exactly "1"; for them
     * checkAttributionInfo returns RE_ATTRIBUTION_CONDITIONED_UPLOAD instead of RE_ATTRIBUTION.
     */
    final Set<String> reAttributionConditionedProjectSet = new HashSet<>();
    /**
     * Project id to the login step code from XML; a null value makes isValidStepCode reject every
     * step code for that project.
     */
    Map<String, String> projectStepCodeMap = new HashMap<>();
    /**
     * Project id to ASA settings, present only when the project's XML has an asa_attribution
     * element.
     */
    final Map<String, AsaIntegrationInfo> projectAsaIntegrationMap = new HashMap<>();
    /**
     * Fallback click window read in init; getMediaClickWindow returns it whenever an app has no
     * media map or the media has no entry.
     */
    Integer defaultClickWindow;

    /**
     * 读取默认点击窗口，按配置定时重新加载归因配置，并初始化渠道
     */
    public void init(Element adTracking) {
        // elementTextTrim yields null for a missing element, and Integer.valueOf then throws
        // NumberFormatException, so init fails before the reload task or channel locks are set up.
        defaultClickWindow = Integer.valueOf(adTracking.elementTextTrim("defaultClickWindow"));
        // Only the exact text "true" enables database loading; anything else, including a missing
        // element, leaves the database-driven maps empty for the life of the instance.
        Boolean loadAmmpConfig = "true".equals(adTracking.elementTextTrim("loadAmmpConfig"));
        if (loadAmmpConfig) {
            // Initial delay 0 and period 15 * 60 * 1000 = 900000 ms, so the first reload starts at
            // once on the scheduler thread and init returns before it finishes; the maps may still
            // be empty for early calls.
            attributionConfigLoader.scheduleAtFixedRate(new AttributionReloadTask(), 0, 15 * 60 * 1000, TimeUnit.MILLISECONDS);
        }
        //初始化CHANNEL
        initChannel();
    }


    //初始化xml配置
    public void initAttributionByXml(String projectId, Boolean attributionByConfig, Element projectElement) {
        //BI上报appsflyer参数
        String appsFlyerUpload = projectElement.attributeValue("appsflyer_upload");
        // The raw attribute is stored, possibly null; uploadEventToAppsFlyer later treats anything
        // other than "true" as disabled.
        appsFlyerUploadProject.put(projectId, appsFlyerUpload);

        //登录步骤码
        String loginStepCode = projectElement.attributeValue("steplogreport_login_stepcode");
        // Stored even when null, which isValidStepCode then reads as no login step code
        // configured.
        projectStepCodeMap.put(projectId, loginStepCode);

        //默认窗口匹配
        Integer matchAllClickWindow = Integer.valueOf(projectElement.attributeValue("match_all_click_window", "172800"));
        // Always stored, so needMatchBookingClick has a window for every project passed through
        // here; a non-numeric attribute throws NumberFormatException and stops the rest of this
        // project's setup.
        appMatchAllClickWindow.put(projectId, matchAllClickWindow);

        //首次优先
        String searchFirstChannel = projectElement.attributeValue("search_first_channel");
        if (StringUtils.hasText(searchFirstChannel)) {
            // The split keeps surrounding spaces, so "a, b" yields "a" and " b", and a BI channel
            // must match an entry exactly to be searched first.
            Set<String> searchFirstChannelSet = new HashSet<>(Arrays.asList(searchFirstChannel.split(",")));
            searchFirstChannelMap.put(projectId, searchFirstChannelSet);
        }

        //重安条件评估上报
        String reAttributionConditionedUpload = projectElement.attributeValue("reattribution_conditioned_upload");
        // Only the exact string "1" enables conditioned upload; "true" or a missing attribute
        // leaves the project out.
        if ("1".equals(reAttributionConditionedUpload)) {
            reAttributionConditionedProjectSet.add(projectId);
        }

        //AsaIntegrationInfo
        Element asaIntegrationElement = projectElement.element("asa_attribution");
        // An absent element leaves no entry, so enableAsaIntegration returns false and
        // compareAsaAttributionResult returns its input unchanged for this project.
        if (asaIntegrationElement != null) {
            AsaIntegrationInfo asaIntegrationInfo = new AsaIntegrationInfo();
            asaIntegrationInfo.setAttributionGetUrl(asaIntegrationElement.attributeValue("attribution_get_url", "https://api-adservices.apple.com/api/v1/"));
            // Integration is on only when the attribute is exactly "true"; the default "false" and
            // any other text turn it off.
            asaIntegrationInfo.setAsaIntegration(Boolean.TRUE.toString().equals(asaIntegrationElement.attributeValue("asa_integration", "false")));
            // Default Integer.MAX_VALUE: with no click date, compareAsaAttributionResult subtracts
            // it from the event time, e.g. 1700000000 - 2147483647 = -447483647, a negative click
            // time that can only replace organic results.
            asaIntegrationInfo.setAsaIntegrationClickWindow(Integer.valueOf(asaIntegrationElement.attributeValue("asa_integration_click_window", String.valueOf(Integer.MAX_VALUE))));
            // Default Integer.MAX_VALUE makes the reinstall upper bound negative in
            // compareAsaAttributionResult, so re-attribution and retargeting can only reach the
            // ASA call through a record whose reinstallTs lies below that negative bound.
            asaIntegrationInfo.setAsaIntegrationReInstallWindow(Integer.valueOf(asaIntegrationElement.attributeValue("asa_integration_reinstall_window", String.valueOf(Integer.MAX_VALUE))));
            // Default 0; compareAsaAttributionResult's do-while still makes one request, and with
            // 3 it makes up to three.
            asaIntegrationInfo.setRetryTimes(Integer.valueOf(asaIntegrationElement.attributeValue("retry_times", "0")));
            // Stored with a default of 300, though the ASA retry loop in
            // compareAsaAttributionResult does not read this interval.
            asaIntegrationInfo.setRetryIntervalMs(Integer.valueOf(asaIntegrationElement.attributeValue("retry_interval_ms", "300")));
            projectAsaIntegrationMap.put(projectId, asaIntegrationInfo);
        }

        //toutiao 归因获取配置
        Element toutiaoAttributionElement = projectElement.element("toutiao_attribution");
        if (toutiaoAttributionElement != null) {
            ToutiaoAttributionGetConfig toutiaoAttributionGetConfig = new ToutiaoAttributionGetConfig();
            // These four attributes have no defaults: a missing retry_times or retry_interval_ms
            // makes valueOf throw NumberFormatException, and a missing url or package_name is
            // stored as null.
            toutiaoAttributionGetConfig.setRetryTimes(Integer.valueOf(toutiaoAttributionElement.attributeValue("retry_times")));
            toutiaoAttributionGetConfig.setRetryIntervalMs(Long.valueOf(toutiaoAttributionElement.attributeValue("retry_interval_ms")));
            toutiaoAttributionGetConfig.setUrl(toutiaoAttributionElement.attributeValue("attribution_get_url"));
            toutiaoAttributionGetConfig.setPackageName(toutiaoAttributionElement.attributeValue("package_name"));
            // Registering a config here is what turns on the toutiao comparison that attribution
            // and retargeting run for iOS results.
            toutiaoAttributionConfigMap.put(projectId, toutiaoAttributionGetConfig);
        }

        // attributionByConfig is unboxed, so the caller must pass a non-null value.
        if (attributionByConfig) {
            xmlConfigProject.add(projectId);
            //xml 配置的项目需要有效平台
            String attributionPlatform = projectElement.attributeValue("attribution_platform");
            // Without attribution_platform the project is still XML-driven but gets no platform
            // set, so isValidApp rejects every platform for it.
            if (StringUtils.hasText(attributionPlatform)) {
                xmlConfigProjectPlatform.put(projectId, new HashSet<>(Arrays.asList(attributionPlatform.split(","))));
            }

            //获取有效归因点击窗口和安装窗口
            String clickWindow = projectElement.attributeValue("click_window", "604800");
            String installWindow = projectElement.attributeValue("install_window", "2592000");
            xmlConfigProjectClickWindow.put(projectId, Integer.valueOf(clickWindow));
            xmlConfigProjectInstallWindow.put(projectId, Integer.valueOf(installWindow));
        }
    }

    //是否满足重安条件评估上报条件
    public Boolean reAttributionConditionedProject(String projectId) {
        return reAttributionConditionedProjectSet.contains(projectId);
    }

    //是否需要上报appsflyer
    public boolean uploadEventToAppsFlyer(String projectId) {
        // Case-sensitive equality with "true"; a null stored attribute or an unknown project gives
        // false.
        return Boolean.TRUE.toString().equals(appsFlyerUploadProject.get(projectId));
    }

    //appKey是否在归因插件有效
    public boolean isValidApp(String projectId, String appKey, String platform) {
        // XML-driven projects are decided only by their platform set; the appKey is not consulted
        // for them.
        if (xmlConfigProject.contains(projectId)) {
            Set<String> attributionPlatform = xmlConfigProjectPlatform.get(projectId);
            return attributionPlatform != null && attributionPlatform.contains(platform);
        }
        // A fixed project id paired with the PC platform code is accepted without any app lookup.
        if ("22700000".equals(projectId) && PlatformEnum.PC.getCode().toString().equals(platform)){
            return true;
        }
        // Database-driven check: valid only once the reload task has loaded this appKey, so it
        // returns false when loadAmmpConfig is off.
        return attributionApps.containsKey(appKey);
    }

    public Integer getPlatformByAppKey(String appKey) {
        // Null for an unknown appKey or before the reload task has run.
        return appKey2PlatformMap.get(appKey);
    }

    /*
    stepCode是否为项目配置的登录步骤码
     */
    public boolean isValidStepCode(String projectId, String stepCode) {
        String loginStepCode = projectStepCodeMap.get(projectId);
        // A project with no login step code configured accepts no step code at all, even a null
        // one.
        if (!StringUtils.hasText(loginStepCode)) {
            return false;
        }
        return loginStepCode.equals(stepCode);
    }

    /**
     * 获得窗口配置 如果没有安装窗口未设置 默认为重安窗口最大值
     */
    public Integer getAppInstallWindow(String projectId, String appKey) {
        // XML projects always have an install window stored by initAttributionByXml, so this
        // lookup does not return null for them.
        if (xmlConfigProject.contains(projectId)) {
            return xmlConfigProjectInstallWindow.get(projectId);
        }
        Integer appInstallWindow = appInstallWindowConfig.get(appKey);
        if (appInstallWindow == null) {
            // Integer.MAX_VALUE means needReAttribution can never be true for this app, since an
            // int difference cannot exceed it.
            return Integer.MAX_VALUE;
        }
        return appInstallWindow;
    }

    public boolean isAppRetargetingOpen(String appKey) {
        Integer appRetargetingWindow = appRetargetingWindowMap.get(appKey);
        // A stored 0 is treated the same as a missing entry: retargeting is off.
        return appRetargetingWindow != null && appRetargetingWindow != 0;
    }

    public Integer getAppRetargetingWindow(String appKey) {
        Integer appRetargetingWindow = appRetargetingWindowMap.get(appKey);
        // Callers are expected to check isAppRetargetingOpen first; this throws instead of
        // returning a default.
        if (appRetargetingWindow == null || appRetargetingWindow == 0) {
            throw new RuntimeException("app retargeting window not exist");
        }
        return appRetargetingWindow;
    }

    public boolean isAppRetargetingAttributionOpen(String appKey) {
        Integer appRetargetingWindow = appRetargetingAttributionWindowMap.get(appKey);
        // Same on/off rule as isAppRetargetingOpen, applied to the retargeting-attribution window
        // map.
        return appRetargetingWindow != null && appRetargetingWindow != 0;
    }

    public Integer getAppRetargetingAttributionWindow(String appKey) {
        Integer appRetargetingWindow = appRetargetingAttributionWindowMap.get(appKey);
        // Callers are expected to check isAppRetargetingAttributionOpen first; this throws when
        // the window is null or 0.
        if (appRetargetingWindow == null || appRetargetingWindow == 0) {
            throw new RuntimeException("app retargeting attribution window not exist");
        }
        return appRetargetingWindow;
    }

    //是否需要重新进行归因判断
    public boolean needReAttribution(Integer appInstallWindow, int installTimestamp, int eventTimestamp) {
        // Strictly greater than: with window 2592000 and install at 1000, an event at 2593000
        // gives 2592000 and no re-attribution, while 2593001 gives 2592001 and re-attribution;
        // appInstallWindow is unboxed and must not be null.
        return eventTimestamp - installTimestamp > appInstallWindow;
    }

    /**
     * 获得媒体点击窗口配置 如果没有设置 默认为defaultClickWindow
     */
    public Integer getMediaClickWindow(String projectId, String appKey, String media, Integer eventTimestamp) {
        // XML projects use a single project-wide window for every media and skip the booking rule
        // below.
        if (xmlConfigProject.contains(projectId)) {
            return xmlConfigProjectClickWindow.get(projectId);
        }

        //符合窗口匹配条件
        if (needMatchBookingClick(projectId, appKey, eventTimestamp)) {
            return Integer.MAX_VALUE;
        }

        // Lookup order for database apps: per-app, per-media window, then defaultClickWindow when
        // either level is missing.
        Map<String, Integer> appMediaWindowConfig = mediaClickWindowConfig.get(appKey);
        if (appMediaWindowConfig == null) {
            return defaultClickWindow;
        }
        Integer mediaClickWindow = appMediaWindowConfig.get(media);
        if (mediaClickWindow == null) {
            return defaultClickWindow;
        }

        return mediaClickWindow;
    }

    /*
   是否开启asa接口归因集成
    */
    public boolean enableAsaIntegration(String projectId) {
        AsaIntegrationInfo asaIntegrationInfo = projectAsaIntegrationMap.get(projectId);
        // No ASA element for the project means no integration.
        if (asaIntegrationInfo == null) {
            return false;
        }
        // The flag is always set by initAttributionByXml, so unboxing here does not meet a null.
        return asaIntegrationInfo.getAsaIntegration();
    }

    public AsaIntegrationInfo getAsaIntegrationInfo(String projectId) {
        // Null when the project's XML had no asa_attribution element.
        return projectAsaIntegrationMap.get(projectId);
    }

    /**
     * 渠道是否为项目的union渠道
     */
    public boolean isUnionChannel(String projectId, String channelId) {
        Map<String, ProjectChannel> unionChannelMap = projectUnionChannels.get(projectId);
        // Projects without union channels, or before the first reload, have no map and get false.
        if (unionChannelMap == null) {
            return false;
        }
        return unionChannelMap.containsKey(channelId);
    }

    public boolean isUnionMediaPlatform(String projectId, String mediaPlatformCode) {
        Set<String> unionMediaPlatformSet = projectUnionMediaPlatformMap.get(projectId);

        // No entry means the project has no union channel with a media platform code, or the
        // reload has not run yet.
        if (unionMediaPlatformSet == null) {
            return false;
        }
        return unionMediaPlatformSet.contains(mediaPlatformCode);
    }

    public ProjectChannel getUnionChannel(String projectId, String channelId) {
        Map<String, ProjectChannel> unionChannelMap = projectUnionChannels.get(projectId);
        // Null when the project or channel is unknown; checkAttributionInfo and the union-channel
        // methods read fields of the returned object, so they rely on the channel being
        // configured.
        if (unionChannelMap == null) {
            return null;
        }
        return unionChannelMap.get(channelId);
    }

    /**
     * biChannel是否置于优先归因通道
     */
    public boolean searchFirstChannel(String projectId, String biChannel) {
        Set<String> searchFirstChannelSet = searchFirstChannelMap.get(projectId);
        // Projects without search_first_channel never search first.
        if (searchFirstChannelSet == null) {
            return false;
        }
        return searchFirstChannelSet.contains(biChannel);
    }

    public boolean isCpaChannel(String projectId, String channelId) {
        Map<String, String> cpaChannelIdMap = projectCpaChannelMap.get(projectId);
        // Reflects the last reload; a channel removed from the database stops being CPA after the
        // next run.
        if (cpaChannelIdMap == null) {
            return false;
        }
        return cpaChannelIdMap.containsKey(channelId);
    }

    public Integer getCompositeChannelValue(String projectId, String channelId) {
        Map<String, Integer> compositeChannelValueMap = projectCompositeChannelMap.get(projectId);
        // Null means the channel is not composite, and compositeChannelAttribution then returns
        // ORGANIC without touching the cache.
        if (compositeChannelValueMap == null) {
            return null;
        }
        return compositeChannelValueMap.get(channelId);
    }

    public String getCpaChannelName(String projectId, String channelId) {
        Map<String, String> cpaChannelIdMap = projectCpaChannelMap.get(projectId);
        // Returns the channel id itself when the project has no CPA map, but null when the project
        // has a map without this channel; callers here ask only after isCpaChannel returned true.
        if (cpaChannelIdMap == null) {
            return channelId;
        }
        return cpaChannelIdMap.get(channelId);
    }

    /**
     * 判断点击是否有效
     */
    public boolean validClick(String projectId, String appKey, String media, int clickTimestamp, int eventTimestamp) {
        // The window can be the XML project window, Integer.MAX_VALUE during the booking period, a
        // per-media window or defaultClickWindow, in that order of precedence.
        Integer clickWindow = getMediaClickWindow(projectId, appKey, media, eventTimestamp);

        // The clickWindow is compared against the value DateUtil.getTimestampDiffSeconds returns,
        // so the window and that difference must be in the same unit. A zero or negative
        // difference is always rejected, so a click at or after the event never counts.
        Long eventClickDiff = DateUtil.getTimestampDiffSeconds(clickTimestamp, eventTimestamp);
        // The upper bound is inclusive: with a 600 window a difference of 600 is valid and 601 is
        // not; clickWindow is unboxed, so getMediaClickWindow must not return null.
        return eventClickDiff > 0 && eventClickDiff <= clickWindow;
    }

    /**
     * 激活渠道和新渠道是否一个为union渠道而另一个不是
     */
    public boolean differentChannelActiveAndNew(String projectId, String activeChannel, String newChannel) {
        boolean activeUnionChannel = isUnionChannel(projectId, activeChannel);
        boolean newUnionChannel = isUnionChannel(projectId, newChannel);
        // Exclusive or: true only when exactly one of the two channels is a union channel; two
        // different union channels, or two ordinary channels, give false.
        return activeUnionChannel ^ newUnionChannel;
    }

    /*
     * 事件是否在上线后的全量点击匹配窗口内
     */
    public boolean needMatchBookingClick(String projectId, String appKey, int eventTimestamp) {
        String onlineDatetime = appOnlineDatetime.get(appKey);
        Integer matchAllClickWindow = appMatchAllClickWindow.get(projectId);
        // Both settings are required: apps without an online day, or projects never passed through
        // initAttributionByXml, never enter the booking period.
        if (!StringUtils.hasText(onlineDatetime) || matchAllClickWindow == null) {
            return false;
        }

        int onlineTimestamp = DateUtil.millisToSeconds(DateUtil.parseDateTimeToTimestampMillis(onlineDatetime, DateUtil.DTF_DATETIME));
        // Both ends inclusive: with online at 1000 and window 172800, events from 1000 to 173800
        // qualify, while 999 and 173801 do not.
        return onlineTimestamp <= eventTimestamp && eventTimestamp - onlineTimestamp <= matchAllClickWindow;
    }

    /*
      1,查询设备信息，手机先查 imei，若无再查 oaid，若无再查 androidId，  iOS  先查idfa，若无查 caid1，若无再查caid2 , 精准匹配设备号
      2, 若无相关信息，查询deviceId 避免易变设备号上报导致多归因
      3, 根据 attributionId 查询归因信息
      4，从 mongo 获取归因信息后，更新redis
     */
    public AttributionEntity getAttributionInfo(String projectId, String appKey, String platform, String deviceId,
                                                String imei, String oaid, String androidId, String idfa, String caid1, String caid2) {
        String attributionId = null;
        // Collection default for platforms other than Android, iOS and Harmony, which then only
        // get the deviceId lookup below.
        MongoTableEnum mongoTableEnum = MongoTableEnum.ANDROID_ATTRIBUTION;
        List<Criteria> deviceOrCriteria = new ArrayList<>();
        // Platform arrives as a string and is compared with the enum code's text form.
        if (PlatformEnum.ANDROID.getCode().toString().equals(platform)) {
            // Each later identifier is tried only after the earlier ones missed in the cache, but
            // each identifier tried also adds a Mongo criterion, so the fallback query covers
            // every identifier looked at.
            if (StringUtils.hasText(imei)) {
                String imeiRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                        CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, imei);
                attributionId = cacheManager.getString(imeiRedisKey);
                // The imei criterion is added even when this cache lookup succeeds; the criteria
                // list is only used when no attribution id is found.
                deviceOrCriteria.add(Criteria.where("imei").is(imei));
            }
            if (!StringUtils.hasText(attributionId) && StringUtils.hasText(oaid) && !"00000000-0000-0000-0000-000000000000".equals(oaid)) {
                String oaidRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                        CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, oaid);
                attributionId = cacheManager.getString(oaidRedisKey);
                deviceOrCriteria.add(Criteria.where("oaid").is(oaid));
            }
            if (!StringUtils.hasText(attributionId) && StringUtils.hasText(androidId) && !"0000000000000000".equals(androidId)) {
                String androidIdRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                        CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, androidId);
                attributionId = cacheManager.getString(androidIdRedisKey);
                deviceOrCriteria.add(Criteria.where("androidid").is(androidId));
            }
        } else if (PlatformEnum.IOS.getCode().toString().equals(platform)) {
            // iOS reads from its own collection; the identifier order is idfa, then caid1, then
            // caid2.
            mongoTableEnum = MongoTableEnum.IOS_ATTRIBUTION;
            if (StringUtils.hasText(idfa) && !"00000000-0000-0000-0000-000000000000".equals(idfa)) {
                String idfaRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                        CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, idfa);
                attributionId = cacheManager.getString(idfaRedisKey);
                deviceOrCriteria.add(Criteria.where("idfa").is(idfa));
            }
            if (!StringUtils.hasText(attributionId) && StringUtils.hasText(caid1)) {
                String caid1RedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                        CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, caid1);
                attributionId = cacheManager.getString(caid1RedisKey);
                deviceOrCriteria.add(Criteria.where("caid1").is(caid1));
            }
            if (!StringUtils.hasText(attributionId) && StringUtils.hasText(caid2)) {
                String caid2RedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                        CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, caid2);
                attributionId = cacheManager.getString(caid2RedisKey);
                deviceOrCriteria.add(Criteria.where("caid2").is(caid2));
            }
        } else if (PlatformEnum.HARMONY.getCode().toString().equals(platform)) {
            // Harmony reads from its own collection and uses only oaid before the deviceId
            // fallback.
            mongoTableEnum = MongoTableEnum.HARMONY_ATTRIBUTION;
            // 鸿蒙设备同样按 oaid 查询
            if (StringUtils.hasText(oaid) && !"00000000-0000-0000-0000-000000000000".equals(oaid)) {
                String oaidRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                        CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, oaid);
                attributionId = cacheManager.getString(oaidRedisKey);
                deviceOrCriteria.add(Criteria.where("oaid").is(oaid));
            }
        }
        // 前面的设备号都查不到时，才兜底用 deviceId 查询一次，避免易变的上报 deviceId 导致多归因
        if (!StringUtils.hasText(attributionId)) {
            String deviceIdRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                    CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, deviceId);
            attributionId = cacheManager.getString(deviceIdRedisKey);
            // The deviceId criterion is added whenever no id was found, so the Mongo OR query
            // below never receives an empty list.
            deviceOrCriteria.add(Criteria.where("deviceId").is(deviceId));
        }
        // 缓存中找不到 attributionId 时，按设备号查询 mongo 中最近一次登录的归因记录
        boolean cacheAttribution = false;
        AttributionEntity attributionEntity;
        //定义 redis  ttl
        final Long ttlMills = 7 * 24 * 60 * 60 * 1000L;
        if (StringUtils.hasText(attributionId)) {
            String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                    CacheKey.RedisKeyPrefix.ATTRIBUTION_ID, projectId, appKey, attributionId);
            String attributionInfo = cacheManager.getString(attributionRedisKey);
            // Two-step cache read: identifier key gives the attribution id, id key gives the
            // record JSON.
            if (StringUtils.hasText(attributionInfo)) {
                attributionEntity = JsonUtil.jsonToObject(attributionInfo, AttributionEntity.class);
            } else {
                cacheAttribution = true;
                // The id was cached but the record was not: the record is read from Mongo by id,
                // and if Mongo has none the method returns null without trying the identifier
                // query.
                attributionEntity = dynamicMongoTemplate.findById(projectId, attributionId, AttributionEntity.class, mongoTableEnum.getName());
            }
        } else {
            cacheAttribution = true;
            // When several records match any identifier, the one with the latest lastLoginTs wins.
            Sort attributionSort = Sort.by(Sort.Direction.DESC, "lastLoginTs");
            Query attributionQuery = new Query(new Criteria().orOperator(deviceOrCriteria)).with(attributionSort);
            attributionEntity = dynamicMongoTemplate.findOne(projectId, attributionQuery, AttributionEntity.class, mongoTableEnum.getName());
        }
        // Only Mongo reads are written back; a full cache hit does not refresh TTLs, so cached
        // entries expire on their original schedule.
        if (cacheAttribution && null != attributionEntity) {
            cacheAttributionDeviceInfo(projectId, attributionEntity, ttlMills);
        }
        return attributionEntity;
    }

    public PcAttributionEntity getPcAttributionInfo(String projectId, String appKey, String deviceId) {
        // For PC the key that holds an attribution id on mobile holds the whole
        // PcAttributionEntity JSON, keyed by deviceId.
        String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, deviceId);
        String attributionInfo = cacheManager.getString(attributionRedisKey);
        PcAttributionEntity pcAttributionEntity;
        if (!StringUtils.hasText(attributionInfo)) {
            // No sort is applied, so if several PC records share a deviceId, whichever Mongo
            // returns first is used and cached.
            final Query attributionQuery = new Query(Criteria.where("deviceId").is(deviceId));
            pcAttributionEntity = dynamicMongoTemplate.findOne(projectId, attributionQuery, PcAttributionEntity.class,
                    MongoTableEnum.PC_ATTRIBUTION.getName());
            if (pcAttributionEntity != null) {
                // Only found records are cached; a miss is not cached, so each later call for that
                // device queries Mongo again.
                cacheManager.setString(attributionRedisKey, cacheManager.getRandomExpireTime(604800000L, TimeUnit.DAYS),
                        JsonUtil.objectToJson(pcAttributionEntity));
            }
        } else {
            pcAttributionEntity = JsonUtil.jsonToObject(attributionInfo, PcAttributionEntity.class);
        }
        return pcAttributionEntity;
    }

    public AttributionTypeEnum checkAttributionInfo(PcAttributionEntity pcAttributionEntity, ZlinappeventDTO zlEventDto) {
        // No earlier PC record means a first install.
        if (pcAttributionEntity == null) {
            return AttributionTypeEnum.ATTRIBUTION_INSTALL;
        }
        // PC events use adAppid as the appKey when looking up the install window.
        Integer appInstallWindow = getAppInstallWindow(zlEventDto.getProjectId(), zlEventDto.getAdAppid());
        // Compares against eventTime, not receiveTime; beyond the window the device is
        // re-attributed, otherwise it is a reinstall within the window.
        boolean needReAttribution = needReAttribution(appInstallWindow, pcAttributionEntity.getInstallTs(), Integer.parseInt(zlEventDto.getEventTime()));
        return needReAttribution ? AttributionTypeEnum.RE_ATTRIBUTION : AttributionTypeEnum.RE_INSTALL;
    }

    /**
     * 根据日活上报和查询到的归因信息判断归因类型
     * 1,查询得到的归因信息为空，视为新设备归因
     * 2，有最近一次登录时间时，按登录时间判断是否重新归因，否则按再营销窗口判断
     * 3，没有登录时间时，按激活时间判断是否重新归因，否则按激活渠道与新渠道是否不同判断
     */
    public AttributionTypeEnum checkAttributionInfo(AttributionEntity attribution, DeviceactiveDTO deviceactiveDTO, String biChannel, Boolean isUnionChannel) {
        if (attribution == null) {
            // No earlier record: treat as a brand-new device.
            return AttributionTypeEnum.ATTRIBUTION_NEW_DEVICE;
        }
        //不同的渠道号上报激活归因的激活窗口时间不一样，分开处理
        ProjectChannel projectChannel = getUnionChannel(deviceactiveDTO.getProjectId(), biChannel);
        // Union channels use their own install window; other channels use the app or XML window
        // from getAppInstallWindow.
        Integer appInstallWindow = isUnionChannel ? projectChannel.getInstallWindow() : getAppInstallWindow(deviceactiveDTO.getProjectId(), deviceactiveDTO.getAppKey());
        // A positive lastLoginTs means the device has logged in before, so inactivity is measured
        // from the last login instead of from installation.
        if (attribution.getLastLoginTs() != null && attribution.getLastLoginTs() > 0) {
            boolean needReAttribution = needReAttribution(appInstallWindow, attribution.getLastLoginTs(), Integer.parseInt(deviceactiveDTO.getReceiveTime()));
            if (needReAttribution) {
                // The lost seconds are written onto the caller's record; e.g. last login 1000000
                // and receive time 3592001 give 2592001.
                attribution.setReAttributionLostSeconds(Integer.parseInt(deviceactiveDTO.getReceiveTime()) - attribution.getLastLoginTs());
            }
            log.info("check newDevice attribution info," +
                            "reAttribution={},deviceId={},projectId={},appKey={},lastLoginTs={},receiveTime={},diff={}，attributionInfo={}",
                    needReAttribution, deviceactiveDTO.getDeviceId(), deviceactiveDTO.getProjectId(),
                    deviceactiveDTO.getAppKey(), attribution.getLastLoginTs(), deviceactiveDTO.getReceiveTime(),
                    Integer.parseInt(deviceactiveDTO.getReceiveTime()) - attribution.getLastLoginTs(), attribution);
            if (needReAttribution) {
                //按项目配置决定重新归因是否带条件上报
                return reAttributionConditionedProject(deviceactiveDTO.getProjectId()) ? AttributionTypeEnum.RE_ATTRIBUTION_CONDITIONED_UPLOAD : AttributionTypeEnum.RE_ATTRIBUTION;
            }
            // Within the install window a returning device is retargeting only when the app has a
            // retargeting window configured.
            boolean isRetargetingOpen = isAppRetargetingOpen(deviceactiveDTO.getAppKey());
            if (!isRetargetingOpen) {
                return AttributionTypeEnum.NONE;
            }
            Integer retargetingWindow = getAppRetargetingWindow(deviceactiveDTO.getAppKey());
            // Strictly greater: with window 604800, a gap of 604800 gives NONE and 604801 gives
            // RETARGETING.
            return Integer.parseInt(deviceactiveDTO.getReceiveTime()) - attribution.getLastLoginTs() > retargetingWindow ?
                    AttributionTypeEnum.RETARGETING : AttributionTypeEnum.NONE;
        }
        // No login recorded: inactivity is measured from installTs instead.
        boolean needReAttribution = needReAttribution(appInstallWindow, attribution.getInstallTs(), Integer.parseInt(deviceactiveDTO.getReceiveTime()));
        log.info("check install attribution info," +
                        "reAttribution={},deviceId={},projectId={},appKey={},lastLoginTs={},receiveTime={},diff={}，attributionInfo={}",
                needReAttribution, deviceactiveDTO.getDeviceId(), deviceactiveDTO.getProjectId(),
                deviceactiveDTO.getAppKey(), attribution.getLastLoginTs(), deviceactiveDTO.getReceiveTime(),
                Integer.parseInt(deviceactiveDTO.getReceiveTime()) - attribution.getInstallTs(), attribution);
        if (needReAttribution) {
            //记录距激活时间的间隔秒数
            attribution.setReAttributionLostSeconds(Integer.parseInt(deviceactiveDTO.getReceiveTime()) - attribution.getInstallTs());
            return reAttributionConditionedProject(deviceactiveDTO.getProjectId()) ? AttributionTypeEnum.RE_ATTRIBUTION_CONDITIONED_UPLOAD : AttributionTypeEnum.RE_ATTRIBUTION;
        }
        // Still within the install window from installation: a change between union and non-union
        // channel starts a new attribution; otherwise only the install is uploaded.
        return differentChannelActiveAndNew(deviceactiveDTO.getProjectId(), attribution.getBiChannel(), biChannel) ?
                AttributionTypeEnum.ATTRIBUTION_NEW_DEVICE :
                AttributionTypeEnum.UPLOAD_INSTALL_ONLY;
    }

    /**
     * 判断激活时间与事件时间是否相差不到一天
     *
     * @param installTs 激活时间（秒）
     * @param eventTs   事件时间（秒）
     * @return 相差不到一天时为 true
     */
    public boolean doubleCheckAttributionInfo(Integer installTs, Integer eventTs) {
        // Absolute difference, so the order does not matter: install 1000 with event 87399 gives
        // 86399 and true, event 87400 gives 86400 and false; both arguments are unboxed and must
        // not be null.
        return Math.abs(installTs - eventTs) < 60 * 60 * 24;
    }

	
	/**
	 * 遍历归因
	 * @return 归因结果，获取锁失败时返回null
	 */
	public AttributionEntity attribution(DeviceactiveDTO deviceactiveDTO, AttributionTypeEnum attributionType,
			String attributionId, Integer reAttributionLostSeconds, Integer lastAttributionTs) {
		// The receive time and platform are parsed before the lock is taken, so non-numeric values
		// throw NumberFormatException without touching the cache.
		String projectId = deviceactiveDTO.getProjectId();
		String appKey = deviceactiveDTO.getAppKey();
		int eventTimestamp = Integer.parseInt(deviceactiveDTO.getReceiveTime());
		Integer platform = Integer.valueOf(deviceactiveDTO.getPlatform());
		
		// The result is built from the report before locking; the id comes from the caller, so a
		// save reuses or creates the document with that id.
		AttributionEntity attributionEntity = new AttributionEntity();
		attributionEntity.setId(attributionId);
		// Install time is formatted in the default timezone, while deviceTimezone only records the
		// device's own zone.
		attributionEntity.setInstallTime(DateUtil.zoneFormat(eventTimestamp, Constant.DEFAULT_TIMEZONE.intValue(), DateUtil.DTF_DATETIME));
		attributionEntity.setInstallTs(eventTimestamp);
		attributionEntity.setPid(projectId);
		attributionEntity.setPlatform(platform);
		attributionEntity.setChannel(deviceactiveDTO.getChannel());
		attributionEntity.setSubChan(deviceactiveDTO.getSubChan());
		attributionEntity.setDeviceId(deviceactiveDTO.getDeviceId());
		attributionEntity.setDeviceTimezone(deviceactiveDTO.getDTimezone());
		attributionEntity.setOsVersion(deviceactiveDTO.getDeviceSystem());
		attributionEntity.setDeviceType(deviceactiveDTO.getDeviceModel());

		// 设备信息
		attributionEntity.setImei(deviceactiveDTO.getImei());
		attributionEntity.setAndroidid(deviceactiveDTO.getAndroidId());
		attributionEntity.setOaid(deviceactiveDTO.getOaid());
		attributionEntity.setIdfa(deviceactiveDTO.getIdfa());
		attributionEntity.setIdfv(deviceactiveDTO.getIdfv());
		attributionEntity.setCaid1(deviceactiveDTO.getCaid1());
		attributionEntity.setCaid2(deviceactiveDTO.getCaid2());

		attributionEntity.setIp(deviceactiveDTO.getClientIp());
		// The country is derived from the client IP at attribution time and stored with the
		// record.
		String countryCode = IpUtil.getCountryCodeByIp(deviceactiveDTO.getClientIp());
		attributionEntity.setCountry(countryCode);
		attributionEntity.setUa(deviceactiveDTO.getUa());
		attributionEntity.setAppKey(deviceactiveDTO.getAppKey());

		attributionEntity.setAttributionType(attributionType.getCode());
		// biChannel drives every later channel decision: search-first, CPA, composite and the
		// union check in the double check.
		attributionEntity.setBiChannel(Util.getBiChannel(deviceactiveDTO.getPlatform(), deviceactiveDTO.getChannel(), deviceactiveDTO.getSubChan()));

		attributionEntity.setReAttributionUpload(Boolean.FALSE);
		attributionEntity.setClientVersion(deviceactiveDTO.getClientVersion());
		// Passed through from checkAttributionInfo, which records how long the device was inactive
		// before this re-attribution.
		attributionEntity.setReAttributionLostSeconds(reAttributionLostSeconds);
		
		// 获取分布式锁
		String attributionLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
				CacheKey.RedisKeyPrefix.ATTRIBUTION_LOCK, projectId, appKey, deviceactiveDTO.getDeviceId());
		String attributionLockValue = Util.generateUUIDWithoutHyphen();
		Boolean lockSuccess = cacheManager.tryGetDistributedLock(attributionLockKey, attributionLockValue);
		// A caller that loses the race gets null and nothing is computed, saved or logged for that
		// report.
		if (!lockSuccess) {
			return null;
		}
		try {
			// 从redis缓存中获取归因结果
			String attributionIdRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
					CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, deviceactiveDTO.getDeviceId());
			// Re-reads the cache under the lock, using only the deviceId key, in case a concurrent
			// report already attributed this device.
			String attributionInfoId = cacheManager.getString(attributionIdRedisKey);
	        if (StringUtils.hasText(attributionInfoId)) {
				String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
						CacheKey.RedisKeyPrefix.ATTRIBUTION_ID, projectId, attributionEntity.getAppKey(), attributionInfoId);
				String attributionInfo = cacheManager.getString(attributionRedisKey);
				if (StringUtils.hasText(attributionInfo)) {
					AttributionEntity doubleCheckAttributionEntity = JsonUtil.jsonToObject(attributionInfo, AttributionEntity.class);
					if (doubleCheckAttributionEntity != null) {
						// A cached record is reused only when its channel and this report's
						// channel agree on being union or not.
						if (!differentChannelActiveAndNew(projectId, doubleCheckAttributionEntity.getBiChannel(), attributionEntity.getBiChannel())) {
							// 双重校验
							if (doubleCheckAttributionInfo(doubleCheckAttributionEntity.getInstallTs(), eventTimestamp)) {
								return doubleCheckAttributionEntity;
							}
						}
					}
				}
			}
			
			LastClickInfo lastClickInfo = new LastClickInfo();
			lastClickInfo.setHasClick(Boolean.FALSE);
			// Stays null for platforms other than iOS, Android and Harmony; such results are still
			// returned and logged but not saved or cached.
			MongoTableEnum mongoTable = null;
			
			if (PlatformEnum.IOS.getCode().equals(platform)) {
				mongoTable = MongoTableEnum.IOS_ATTRIBUTION;
				attributionEntity.setAdid(DeviceInfoUtil.getIOSAdid(deviceactiveDTO.getIdfa(), deviceactiveDTO.getIdfv(), deviceactiveDTO.getDeviceId()));
			} else if (PlatformEnum.ANDROID.getCode().equals(platform)) {
				mongoTable = MongoTableEnum.ANDROID_ATTRIBUTION;
				attributionEntity.setAdid(DeviceInfoUtil.getAndroidAdid(deviceactiveDTO.getImei(), deviceactiveDTO.getOaid(), deviceactiveDTO.getAndroidId(), deviceactiveDTO.getDeviceId()));
			} else if (PlatformEnum.HARMONY.getCode().equals(platform)) {
				mongoTable = MongoTableEnum.HARMONY_ATTRIBUTION;
				attributionEntity.setAdid(DeviceInfoUtil.getHarmonyAdid(deviceactiveDTO.getOaid(), deviceactiveDTO.getDeviceId()));
			}
			// ------------------------------责任链归因---------------------------
			// 是否优先搜索匹配
			boolean searchFirst = searchFirstChannel(projectId, attributionEntity.getBiChannel());
			if (searchFirst) {
				// 遍历搜索匹配激活点击
				lastClickInfo = lastClickAttribution(deviceactiveDTO, Boolean.FALSE, Boolean.TRUE);
			}
			if (!lastClickInfo.getHasClick()) {
				// 遍历匹配激活点击
				lastClickInfo = lastClickAttribution(deviceactiveDTO, Boolean.FALSE, Boolean.FALSE);
			}
			if (!lastClickInfo.getHasClick() && needMatchBookingClick(projectId, appKey, eventTimestamp)) {
				if (searchFirst) {
					// 遍历搜索匹配预约点击
					lastClickInfo = lastClickAttribution(deviceactiveDTO, Boolean.TRUE, Boolean.TRUE);
				}
				if (!lastClickInfo.getHasClick()) {
					// 遍历匹配预约点击
					lastClickInfo = lastClickAttribution(deviceactiveDTO, Boolean.TRUE, Boolean.FALSE);
				}
			}
			// Records which identifier matched; the CPA and organic branches below overwrite it
			// with their own value.
			attributionEntity.setAttributionDeviceInfo(lastClickInfo.getAttributionDeviceInfo());
			// ------------------------------责任链归因---------------------------
			if (!lastClickInfo.getHasClick()) {
				// 非链接归因
				String biChannel = attributionEntity.getBiChannel();
				// No click matched: a CPA channel is credited by its configured name, other
				// channels go to composite distribution or organic.
				boolean isCpaChannel = isCpaChannel(projectId, biChannel);
				if (isCpaChannel) {
					// CPA渠道
					String cpaChannelName = getCpaChannelName(projectId, biChannel);
					attributionEntity.setMedia(cpaChannelName);
	                attributionEntity.setMediaCategory(MediaCategory.CPA.getValue());
					attributionEntity.setNetworkname(cpaChannelName);
	                // The tracker hashes the CPA name followed by the channel id three times, the
	                // same id that fills campaign, adgroup and creative.
	                attributionEntity.setTracker(getTrackerMd5ByIds(cpaChannelName, biChannel, biChannel, biChannel));
					attributionEntity.setCampaign_id(biChannel);
					attributionEntity.setAdgroup_id(biChannel);
					attributionEntity.setCreative_id(biChannel);
					attributionEntity.setAttributionDeviceInfo(DeviceInfoEnum.CPA.getField());
					// CPA渠道对比归因
					attributionEntity = compareCpaAttributionResult(attributionEntity, deviceactiveDTO);
				} else {
					// 其他渠道
					String mediaCode = compositeChannelAttribution(projectId, biChannel);
					attributionEntity.setMedia(mediaCode);
	                attributionEntity.setNetworkname(mediaCode);
					attributionEntity.setTracker(getOrganicTrackerMd5(mediaCode));
					attributionEntity.setAttributionDeviceInfo("");
				}
			} else {
				// 链接归因
				TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(lastClickInfo.getClickEntity().getTrack_id());

				// Click time is recorded only when the click has a timestamp.
				if (lastClickInfo.getClickEntity().getTs() != null) {
					attributionEntity.setClickTime(DateUtil.zoneFormat(lastClickInfo.getClickEntity().getTs().intValue(), Constant.DEFAULT_TIMEZONE.intValue(), DateUtil.DTF_DATETIME));
					attributionEntity.setClickTs(lastClickInfo.getClickEntity().getTs());
				}
				attributionEntity.setMedia(lastClickInfo.getClickEntity().getMedia());
				if (trackInfo != null) {
					attributionEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
				}
				attributionEntity.setNetworkname(lastClickInfo.getClickEntity().getNetworkname());
				attributionEntity.setAccount_id(lastClickInfo.getClickEntity().getAccount_id());
				// The tracker prefers ids, then names, then the track id, as
				// getMobileMediaTrackerMd5 decides.
				attributionEntity.setTracker(getMobileMediaTrackerMd5(lastClickInfo.getClickEntity().getTrack_id(), lastClickInfo.getClickEntity().getNetworkname(),
						lastClickInfo.getClickEntity().getCampaign_id(), lastClickInfo.getClickEntity().getCampaign_name(),
						lastClickInfo.getClickEntity().getAdgroup_id(), lastClickInfo.getClickEntity().getAdgroup_name(),
						lastClickInfo.getClickEntity().getCreative_id(), lastClickInfo.getClickEntity().getCreative_name()));
				// Trackername joins the track name and track id with a colon, e.g. "spring:42".
				attributionEntity.setTrackername(lastClickInfo.getClickEntity().getTrack_name() + ":" + lastClickInfo.getClickEntity().getTrack_id());
				attributionEntity.setCampaign_id(lastClickInfo.getClickEntity().getCampaign_id());
				attributionEntity.setCampaign_name(lastClickInfo.getClickEntity().getCampaign_name());
				attributionEntity.setAdgroup_id(lastClickInfo.getClickEntity().getAdgroup_id());
				attributionEntity.setAdgroup_name(lastClickInfo.getClickEntity().getAdgroup_name());
				attributionEntity.setCreative_id(lastClickInfo.getClickEntity().getCreative_id());
				attributionEntity.setCreative_name(lastClickInfo.getClickEntity().getCreative_name());
				attributionEntity.setCaid(lastClickInfo.getClickEntity().getCaid());
				attributionEntity.setCallback(lastClickInfo.getClickEntity().getCallback());
				attributionEntity.setCallbackParam(lastClickInfo.getClickEntity().getCallback_param());
				attributionEntity.setCsite(lastClickInfo.getClickEntity().getCsite());
				attributionEntity.setSiteid(lastClickInfo.getClickEntity().getSiteid());
				attributionEntity.setConvert(lastClickInfo.getClickEntity().getConvert());
				attributionEntity.setRequest_id(lastClickInfo.getClickEntity().getRequest_id());
				attributionEntity.setMid1(lastClickInfo.getClickEntity().getMid1());
				attributionEntity.setMid2(lastClickInfo.getClickEntity().getMid2());
				attributionEntity.setMid3(lastClickInfo.getClickEntity().getMid3());
				attributionEntity.setMid4(lastClickInfo.getClickEntity().getMid4());
				attributionEntity.setMid5(lastClickInfo.getClickEntity().getMid5());
				attributionEntity.setMid6(lastClickInfo.getClickEntity().getMid6());
				attributionEntity.setTrack_id(lastClickInfo.getClickEntity().getTrack_id().toString());
				attributionEntity.setTrack_name(lastClickInfo.getClickEntity().getTrack_name());
				attributionEntity.setClickLogId(lastClickInfo.getClickEntity().getLogId().toString());
				attributionEntity.setPhoto_id(lastClickInfo.getClickEntity().getPhotoid());
				attributionEntity.setElement_info(lastClickInfo.getClickEntity().getElement_info());
				attributionEntity.setClick_id(lastClickInfo.getClickEntity().getClick_id());
				attributionEntity.setCreative_components_info(lastClickInfo.getClickEntity().getCreative_components_info());
			}
			// iOS results are compared in order: toutiao first, then ASA, then the CPA click table
			// only if the result is still organic after both.
			if (PlatformEnum.IOS.getCode().equals(platform)) {
				// iOS对比其他归因方式
				attributionEntity = compareAttributionResult(attributionEntity, deviceactiveDTO.getIdfv(), Boolean.TRUE);
				if (enableAsaIntegration(projectId) && StringUtils.hasText(deviceactiveDTO.getAsatoken())) {
					// The previous attribution time is the lower bound of the reinstall search
					// done for re-attribution and retargeting types.
					attributionEntity = compareAsaAttributionResult(attributionEntity, attributionType, deviceactiveDTO, lastAttributionTs);
				}
				// 链接归因的自然量
				if (MediaEnum.ORGANIC.getCode().equals(attributionEntity.getMedia())) {
					LastClickInfo cpaLastClickInfo = cpaLastClickAttribution(deviceactiveDTO);
					if (cpaLastClickInfo.getHasClick()) {
						String biChannel = attributionEntity.getBiChannel();
						TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(cpaLastClickInfo.getClickEntity().getTrack_id());

						if (cpaLastClickInfo.getClickEntity().getTs() != null) {
							attributionEntity.setClickTime(DateUtil.zoneFormat(cpaLastClickInfo.getClickEntity().getTs().intValue(), Constant.DEFAULT_TIMEZONE.intValue(), DateUtil.DTF_DATETIME));
							attributionEntity.setClickTs(cpaLastClickInfo.getClickEntity().getTs());
						}
						attributionEntity.setMedia(cpaLastClickInfo.getClickEntity().getMedia());
						if (trackInfo != null) {
							attributionEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
						}
						attributionEntity.setNetworkname(cpaLastClickInfo.getClickEntity().getNetworkname());
						// A CPA click hashes network name, track id and the BI channel twice, and
						// uses the track id as campaign id with the BI channel as adgroup and
						// creative.
						attributionEntity.setTracker(getTrackerMd5ByIds(cpaLastClickInfo.getClickEntity().getNetworkname(), cpaLastClickInfo.getClickEntity().getTrack_id().toString(), biChannel, biChannel));
						attributionEntity.setTrackername(cpaLastClickInfo.getClickEntity().getTrack_name() + ":" + cpaLastClickInfo.getClickEntity().getTrack_id());
						attributionEntity.setCampaign_id(cpaLastClickInfo.getClickEntity().getTrack_id().toString());
						attributionEntity.setAdgroup_id(biChannel);
						attributionEntity.setCreative_id(biChannel);
						attributionEntity.setRequest_id(cpaLastClickInfo.getClickEntity().getRequest_id());
						attributionEntity.setCallback(cpaLastClickInfo.getClickEntity().getCallback());
						attributionEntity.setCallbackParam(cpaLastClickInfo.getClickEntity().getCallback_param());
						attributionEntity.setTrack_id(cpaLastClickInfo.getClickEntity().getTrack_id().toString());
						attributionEntity.setTrack_name(cpaLastClickInfo.getClickEntity().getTrack_name());
						attributionEntity.setClickLogId(cpaLastClickInfo.getClickEntity().getLogId().toString());
						attributionEntity.setAttributionDeviceInfo(cpaLastClickInfo.getAttributionDeviceInfo());
					}
				}
			}
			log.info("[attribution] attribution success,projectId={},deviceId={},attributionInfo={}", deviceactiveDTO.getProjectId(), deviceactiveDTO.getDeviceId(), attributionEntity);
			// 保存数据
			if (mongoTable != null) {
				// Save upserts by id, then every identifier key and the id key are cached for
				// seven days.
				dynamicMongoTemplate.save(projectId, attributionEntity, mongoTable.getName());
				// 缓存归因结果，有效期7天
				cacheAttributionDeviceInfo(projectId, attributionEntity, 7 * 24 * 60 * 60 * 1000L);
			}
			// Re-attribution and other types are saved but produce no Adevent log.
			if (AttributionTypeEnum.ATTRIBUTION_INSTALL.equals(attributionType) || AttributionTypeEnum.ATTRIBUTION_NEW_DEVICE.equals(attributionType)) {
				// 激活归因写Adevent日志
				biLogManager.writeBiLogAdevent(attributionEntity);
			}
		} catch (Exception e) {
			// Any failure, including those from the comparisons, reaches the caller as a
			// RuntimeException after the lock is released.
			throw new RuntimeException(e);
		} finally {
			// 释放redis锁
			cacheManager.releaseDistributedLock(attributionLockKey, attributionLockValue);
		}
		// The fresh result, or the cached one returned by the double check above.
		return attributionEntity;
	}

	
	/**
	 * 保存归因信息并更新缓存
	 */
	public void updateAttributionInfo(AttributionEntity newDeviceAttribution) {
		MongoTableEnum mongoTable = null;
		// Platform selects the collection; for any other platform nothing is saved or cached.
		if (PlatformEnum.IOS.getCode().equals(newDeviceAttribution.getPlatform())) {
			mongoTable = MongoTableEnum.IOS_ATTRIBUTION;
		} else if (PlatformEnum.ANDROID.getCode().equals(newDeviceAttribution.getPlatform())) {
			mongoTable = MongoTableEnum.ANDROID_ATTRIBUTION;
		} else if (PlatformEnum.HARMONY.getCode().equals(newDeviceAttribution.getPlatform())) {
			mongoTable = MongoTableEnum.HARMONY_ATTRIBUTION;
		}
		if (mongoTable != null) {
			// Save upserts by the record's id, then cacheAttributionDeviceInfo rewrites every
			// identifier key and the id key for seven days.
			dynamicMongoTemplate.save(newDeviceAttribution.getPid(), newDeviceAttribution, mongoTable.getName());
			// 缓存归因结果，有效期7天
			cacheAttributionDeviceInfo(newDeviceAttribution.getPid(), newDeviceAttribution, 7 * 24 * 60 * 60 * 1000L);
		}
	}

    public AttributionEntity retargeting(AttributionEntity attributionEntity,
            DeviceactiveDTO deviceactiveDTO, AttributionTypeEnum attributionType) {
        String projectId = deviceactiveDTO.getProjectId();
        String appKey = deviceactiveDTO.getAppKey();
        int eventTimestamp = Integer.parseInt(deviceactiveDTO.getReceiveTime());
        // Parsed before the lock, so a malformed report throws without taking the lock.
        Integer platform = Integer.valueOf(deviceactiveDTO.getPlatform());
        //计算上次归因到本次回流间隔
        Integer retargetingSeconds = Integer.parseInt(deviceactiveDTO.getReceiveTime()) - attributionEntity
                .getLastLoginTs();
        AttributionEntity retargetingEntity = new AttributionEntity();
        // Reusing the previous id means a save below replaces that device's earlier record instead
        // of adding a second one.
        retargetingEntity.setId(attributionEntity.getId());
        retargetingEntity.setInstallTime(DateUtil.zoneFormat(eventTimestamp, Constant.DEFAULT_TIMEZONE, DTF_DATETIME));
        retargetingEntity.setInstallTs(eventTimestamp);
        retargetingEntity.setNewDeviceTs(eventTimestamp);//返回认为产生新设备的时间戳
        retargetingEntity.setPid(projectId);
        retargetingEntity.setPlatform(platform);
        retargetingEntity.setChannel(deviceactiveDTO.getChannel());
        retargetingEntity.setSubChan(deviceactiveDTO.getSubChan());
        retargetingEntity.setDeviceId(deviceactiveDTO.getDeviceId());
        retargetingEntity.setDeviceTimezone(deviceactiveDTO.getDTimezone());
        retargetingEntity.setOsVersion(deviceactiveDTO.getDeviceSystem());
        retargetingEntity.setDeviceType(deviceactiveDTO.getDeviceModel());
        retargetingEntity.setImei(deviceactiveDTO.getImei());
        retargetingEntity.setAndroidid(deviceactiveDTO.getAndroidId());
        retargetingEntity.setOaid(deviceactiveDTO.getOaid());
        retargetingEntity.setIdfa(deviceactiveDTO.getIdfa());
        retargetingEntity.setIdfv(deviceactiveDTO.getIdfv());
        retargetingEntity.setCaid1(deviceactiveDTO.getCaid1());
        retargetingEntity.setCaid2(deviceactiveDTO.getCaid2());
        retargetingEntity.setIp(deviceactiveDTO.getClientIp());
        retargetingEntity.setCountry(IpUtil.getCountryCodeByIp(deviceactiveDTO.getClientIp()));
        retargetingEntity.setUa(deviceactiveDTO.getUa());
        retargetingEntity.setAppKey(deviceactiveDTO.getAppKey());
        retargetingEntity.setAttributionType(attributionType.getCode());
        retargetingEntity.setBiChannel(Util.getBiChannel(deviceactiveDTO.getPlatform(),
                deviceactiveDTO.getChannel(), deviceactiveDTO.getSubChan()));
        retargetingEntity.setReAttributionUpload(FALSE);
        retargetingEntity.setClientVersion(deviceactiveDTO.getClientVersion());
        retargetingEntity.setReAttributionLostSeconds(retargetingSeconds);// 回流间隔
        // Turned true only by the window and track checks further down.
        retargetingEntity.setRetargetingAttribution(FALSE);//默认非回流归因

        String retargetingLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                CacheKey.RedisKeyPrefix.RETARGETING_LOCK, projectId, appKey,
                deviceactiveDTO.getDeviceId());
        String retargetingLockValue = Util.generateUUIDWithoutHyphen();
        Boolean lockSuccess = cacheManager.tryGetDistributedLock(retargetingLockKey, retargetingLockValue);
        if (!lockSuccess) {
            //未获取到分布式锁,不处理
            return null;
        }
        // Unlike attribution there is no cached double check here; every successful lock
        // recomputes the result.
        try {
            //回流归因逻辑处理:lastClickAttribution
            LastClickInfo lastClickInfo = new LastClickInfo();
            lastClickInfo.setHasClick(FALSE);//默认无点击
            MongoTableEnum mongoTable = null;
            if (PlatformEnum.IOS.getCode().equals(platform)) {
                mongoTable = MongoTableEnum.IOS_ATTRIBUTION;
                retargetingEntity.setAdid(DeviceInfoUtil
                        .getIOSAdid(deviceactiveDTO.getIdfa(),
                                deviceactiveDTO.getIdfv(),
                                deviceactiveDTO.getDeviceId()));
            } else if (PlatformEnum.ANDROID.getCode().equals(platform)) {
                mongoTable = MongoTableEnum.ANDROID_ATTRIBUTION;
                retargetingEntity.setAdid(DeviceInfoUtil
                        .getAndroidAdid(deviceactiveDTO.getImei(),
                                deviceactiveDTO.getOaid(),
                                deviceactiveDTO.getAndroidId(),
                                deviceactiveDTO.getDeviceId()));
            } else if (PlatformEnum.HARMONY.getCode().equals(platform)) {
                mongoTable = MongoTableEnum.HARMONY_ATTRIBUTION;
                retargetingEntity.setAdid(DeviceInfoUtil
                        .getHarmonyAdid(deviceactiveDTO.getOaid(),
                                deviceactiveDTO.getDeviceId()));
            }
            // The same match chain as attribution: search-first, any click, then booking tables
            // during the booking period.
            boolean searchFirst = searchFirstChannel(projectId, retargetingEntity.getBiChannel());
            if (searchFirst) {
                lastClickInfo = lastClickAttribution(deviceactiveDTO, FALSE, TRUE);
            }
            if (!lastClickInfo.getHasClick()) {
                lastClickInfo = lastClickAttribution(deviceactiveDTO, FALSE, FALSE);
            }
            if (!lastClickInfo.getHasClick() && needMatchBookingClick(projectId, appKey, eventTimestamp)) {
                if (searchFirst) {
                    lastClickInfo = lastClickAttribution(deviceactiveDTO, TRUE, TRUE);
                }
                if (!lastClickInfo.getHasClick()) {
                    lastClickInfo = lastClickAttribution(deviceactiveDTO, TRUE, FALSE);
                }
            }
            retargetingEntity.setAttributionDeviceInfo(lastClickInfo.getAttributionDeviceInfo());

            //没有命中点击则走cpa或自然量composite_channel逻辑,命中点击则进入媒体渠道逻辑
            if (!lastClickInfo.getHasClick()) {
                //无点击
                String biChannel = retargetingEntity.getBiChannel();
                boolean isCpaChannel = isCpaChannel(projectId, biChannel);
                if (isCpaChannel) {
                    //cpa回流
                    String cpaChannelName = getCpaChannelName(projectId, biChannel);
                    retargetingEntity.setMedia(cpaChannelName);
                    retargetingEntity.setMediaCategory(MediaCategory.CPA.getValue());
                    retargetingEntity.setNetworkname(cpaChannelName);
                    retargetingEntity.setTracker(
                            getTrackerMd5ByIds(cpaChannelName, biChannel, biChannel, biChannel));
                    retargetingEntity.setCampaign_id(biChannel);
                    retargetingEntity.setAdgroup_id(biChannel);
                    retargetingEntity.setCreative_id(biChannel);
                    retargetingEntity.setAttributionDeviceInfo(DeviceInfoEnum.CPA.getField());

                    retargetingEntity = compareCpaAttributionResult(retargetingEntity, deviceactiveDTO);
                } else {
                    //自然量
                    String mediaCode = compositeChannelRetargeting(projectId, biChannel);
                    retargetingEntity.setMedia(mediaCode);
                    retargetingEntity.setNetworkname(mediaCode);
                    retargetingEntity.setTracker(getOrganicTrackerMd5(mediaCode));
                    retargetingEntity.setAttributionDeviceInfo("");
                }

            } else {
                //点击归因
                TrackInfo trackInfo = trackInfoAccessor
                        .getTrackInfoById(lastClickInfo.getClickEntity().getTrack_id());
                if (lastClickInfo.getClickEntity().getTs() != null) {
                    //有点击时间戳时记录点击时间
                    retargetingEntity.setClickTime(DateUtil
                            .zoneFormat(lastClickInfo.getClickEntity().getTs().intValue(), Constant.DEFAULT_TIMEZONE,
                                    DTF_DATETIME));
                    retargetingEntity.setClickTs(lastClickInfo.getClickEntity().getTs());
                }
                retargetingEntity.setMedia(lastClickInfo.getClickEntity().getMedia());
                if (trackInfo != null) {
                    retargetingEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
                }
                retargetingEntity.setNetworkname(lastClickInfo.getClickEntity().getNetworkname());
                retargetingEntity.setAccount_id(lastClickInfo.getClickEntity().getAccount_id());
                //tracker取媒体tracker维度
                retargetingEntity.setTracker(
                        getMobileMediaTrackerMd5(lastClickInfo.getClickEntity().getTrack_id(),
                                lastClickInfo.getClickEntity().getNetworkname(),
                                lastClickInfo.getClickEntity().getCampaign_id(),
                                lastClickInfo.getClickEntity().getCampaign_name(),
                                lastClickInfo.getClickEntity().getAdgroup_id(),
                                lastClickInfo.getClickEntity().getAdgroup_name(),
                                lastClickInfo.getClickEntity().getCreative_id(),
                                lastClickInfo.getClickEntity().getCreative_name()));
                retargetingEntity.setTrackername(lastClickInfo.getClickEntity()
                        .getTrack_name() + ':' + lastClickInfo.getClickEntity().getTrack_id());
                retargetingEntity.setCampaign_id(lastClickInfo.getClickEntity().getCampaign_id());
                retargetingEntity.setCampaign_name(lastClickInfo.getClickEntity().getCampaign_name());
                retargetingEntity.setAdgroup_id(lastClickInfo.getClickEntity().getAdgroup_id());
                retargetingEntity.setAdgroup_name(lastClickInfo.getClickEntity().getAdgroup_name());
                retargetingEntity.setCreative_id(lastClickInfo.getClickEntity().getCreative_id());
                retargetingEntity.setCreative_name(lastClickInfo.getClickEntity().getCreative_name());
                retargetingEntity.setCaid(lastClickInfo.getClickEntity().getCaid());
                retargetingEntity.setCallback(lastClickInfo.getClickEntity().getCallback());
                retargetingEntity.setCallbackParam(lastClickInfo.getClickEntity().getCallback_param());
                retargetingEntity.setCsite(lastClickInfo.getClickEntity().getCsite());
                retargetingEntity.setSiteid(lastClickInfo.getClickEntity().getSiteid());
                retargetingEntity.setConvert(lastClickInfo.getClickEntity().getConvert());
                retargetingEntity.setRequest_id(lastClickInfo.getClickEntity().getRequest_id());
                retargetingEntity.setMid1(lastClickInfo.getClickEntity().getMid1());
                retargetingEntity.setMid2(lastClickInfo.getClickEntity().getMid2());
                retargetingEntity.setMid3(lastClickInfo.getClickEntity().getMid3());
                retargetingEntity.setMid4(lastClickInfo.getClickEntity().getMid4());
                retargetingEntity.setMid5(lastClickInfo.getClickEntity().getMid5());
                retargetingEntity.setMid6(lastClickInfo.getClickEntity().getMid6());
                retargetingEntity.setTrack_id(lastClickInfo.getClickEntity().getTrack_id().toString());
                retargetingEntity.setTrack_name(lastClickInfo.getClickEntity().getTrack_name());
                retargetingEntity.setClickLogId(lastClickInfo.getClickEntity().getLogId().toString());
                retargetingEntity.setPhoto_id(lastClickInfo.getClickEntity().getPhotoid());
                retargetingEntity.setElement_info(lastClickInfo.getClickEntity().getElement_info());
                retargetingEntity.setClick_id(lastClickInfo.getClickEntity().getClick_id());
                retargetingEntity.setCreative_components_info(lastClickInfo.getClickEntity().getCreative_components_info());
            }
            //IOS需要做归因结果校验,计算compareAttributionSuccess
            if (PlatformEnum.IOS.getCode().equals(platform)) {
                // The toutiao comparison may set compareAttributionSuccess, which the retargeting
                // check below accepts in place of a matched click.
                retargetingEntity = compareAttributionResult(retargetingEntity, deviceactiveDTO.getIdfv(), TRUE);
                //开启ASA集成且带asatoken时做ASA归因
                if (enableAsaIntegration(projectId) && StringUtils.hasText(deviceactiveDTO.getAsatoken())) {
                    // The earlier record's lastLoginTs is the lower bound of the reinstall search.
                    retargetingEntity = compareAsaAttributionResult(retargetingEntity, attributionType, deviceactiveDTO,
                            attributionEntity.getLastLoginTs());
                }
                //自然量时尝试cpa点击归因
                if (MediaEnum.ORGANIC.getCode().equals(retargetingEntity.getMedia())) {
                    LastClickInfo cpaLastClickInfo = cpaLastClickAttribution(deviceactiveDTO);
                    if (cpaLastClickInfo.getHasClick()) {
                        String biChannel = retargetingEntity.getBiChannel();
                        TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(cpaLastClickInfo.getClickEntity().getTrack_id());
                        if (cpaLastClickInfo.getClickEntity().getTs() != null) {
                            //有点击时间戳时记录点击时间
                            retargetingEntity.setClickTime(DateUtil
                                    .zoneFormat(cpaLastClickInfo.getClickEntity().getTs().intValue(),
                                            Constant.DEFAULT_TIMEZONE, DTF_DATETIME));
                            retargetingEntity.setClickTs(cpaLastClickInfo.getClickEntity().getTs());
                        }
                        retargetingEntity.setMedia(cpaLastClickInfo.getClickEntity().getMedia());
                        if (trackInfo != null) {
                            retargetingEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
                        }
                        retargetingEntity.setNetworkname(cpaLastClickInfo.getClickEntity().getNetworkname());
                        retargetingEntity
                                .setTracker(getTrackerMd5ByIds(cpaLastClickInfo.getClickEntity().getNetworkname(),
                                        cpaLastClickInfo.getClickEntity().getTrack_id().toString(),
                                        biChannel, biChannel));
                        retargetingEntity.setTrackername(cpaLastClickInfo
                                .getClickEntity().getTrack_name() + ':' + cpaLastClickInfo.getClickEntity().getTrack_id());
                        retargetingEntity.setCampaign_id(cpaLastClickInfo.getClickEntity().getTrack_id().toString());
                        retargetingEntity.setAdgroup_id(biChannel);
                        retargetingEntity.setCreative_id(biChannel);
                        retargetingEntity.setRequest_id(cpaLastClickInfo.getClickEntity().getRequest_id());
                        retargetingEntity.setCallback(cpaLastClickInfo.getClickEntity().getCallback());
                        retargetingEntity.setCallbackParam(cpaLastClickInfo.getClickEntity().getCallback_param());
                        retargetingEntity.setTrack_id(cpaLastClickInfo.getClickEntity().getTrack_id().toString());
                        retargetingEntity.setTrack_name(cpaLastClickInfo.getClickEntity().getTrack_name());
                        retargetingEntity.setClickLogId(cpaLastClickInfo.getClickEntity().getLogId().toString());
                        retargetingEntity.setAttributionDeviceInfo(cpaLastClickInfo.getAttributionDeviceInfo());
                    }
                }
            }

            //回流归因信息获取成功，判断是否属于回流归因
            if ((lastClickInfo.getHasClick() || TRUE.equals(retargetingEntity.getCompareAttributionSuccess()))
                    && StringUtils.hasText(retargetingEntity.getTrack_id())) {
                TrackInfo trackInfo = trackInfoAccessor
                        .getTrackInfoById(Long.valueOf(retargetingEntity.getTrack_id()));
                if (trackInfo != null) {
                    if (isAppRetargetingAttributionOpen(deviceactiveDTO.getAppKey())) {
                        Integer retargetingAttributionWindow = getAppRetargetingAttributionWindow(
                                deviceactiveDTO.getAppKey());
                        // Inclusive, unlike the strict check in checkAttributionInfo: with window
                        // 2592000 a gap of exactly 2592000 qualifies, provided the track has its
                        // retargeting attribution state set to TRUE.
                        Boolean retargetingAttributionState =
                                (retargetingSeconds >= retargetingAttributionWindow) && TRUE
                                        .equals(trackInfo.getRetargetingAttributionState());
                        retargetingEntity.setRetargetingAttribution(retargetingAttributionState);
                    }
                }
            }

            //若为回流归因,入库attribution分表,更新缓存
            if (mongoTable != null && TRUE.equals(retargetingEntity.getRetargetingAttribution())) {
                retargetingEntity.setAttributionType(AttributionTypeEnum.RE_ATTRIBUTION.getCode());
                dynamicMongoTemplate.save(projectId, retargetingEntity, mongoTable.getName());
                cacheAttributionDeviceInfo(projectId, retargetingEntity, 604800000L);
                // The new-device log is written only for returns that became attributions.
                biLogManager.writeBiLogAdnewdevice(retargetingEntity, deviceactiveDTO);
                log.info("[retargeting] retargeting attribution success,projectId={},deviceId={},retargetingInfo={},attributionInfo={}",
                        deviceactiveDTO.getProjectId(), deviceactiveDTO.getDeviceId(), retargetingEntity,
                        attributionEntity);
            } else {
                //非回流归因:写回流日志
                biLogManager.writeBiLogAdretargeting(retargetingEntity, deviceactiveDTO);
                log.info("[retargeting] retargeting success,projectId={},deviceId={},retargetingInfo={},attributionInfo={}",
                        deviceactiveDTO.getProjectId(), deviceactiveDTO.getDeviceId(), retargetingEntity,
                        attributionEntity);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // 释放分布式锁
            cacheManager.releaseDistributedLock(retargetingLockKey, retargetingLockValue);
        }
        // Null only when the lock was not obtained; otherwise the computed result, saved or not.
        return retargetingEntity;

    }

    /**
     * 联运渠道包归因
     * <p>
     * 加锁后先复查已有归因信息，存在且可用则直接返回；
     * 否则按最后点击归因，无点击时按自然量处理，保存归因结果、写入缓存并输出BI日志
     */
    public AttributionEntity unionChannelAttribution(DeviceactiveDTO deviceactiveDTO, AttributionTypeEnum attributionType,
                                                     String attributionId, Integer reAttributionLostSeconds) {
        String projectId = deviceactiveDTO.getProjectId();
        String appKey = deviceactiveDTO.getAppKey();
        int eventTimestamp = Integer.parseInt(deviceactiveDTO.getReceiveTime());
        // Parsed platform is stored as given, though this path always computes an Android adid and
        // saves to the Android collection.
        Integer platform = Integer.valueOf(deviceactiveDTO.getPlatform());
        AttributionEntity attributionEntity = new AttributionEntity();
        // Unlike attribution, no idfa or idfv is copied onto union-channel results.
        attributionEntity.setId(attributionId);
        attributionEntity.setInstallTime(DateUtil.zoneFormat(eventTimestamp, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
        attributionEntity.setInstallTs(eventTimestamp);
        attributionEntity.setPid(projectId);
        attributionEntity.setPlatform(platform);
        attributionEntity.setChannel(deviceactiveDTO.getChannel());
        attributionEntity.setSubChan(deviceactiveDTO.getSubChan());
        attributionEntity.setDeviceId(deviceactiveDTO.getDeviceId());
        attributionEntity.setDeviceTimezone(deviceactiveDTO.getDTimezone());
        attributionEntity.setOsVersion(deviceactiveDTO.getDeviceSystem());
        attributionEntity.setDeviceType(deviceactiveDTO.getDeviceModel());
        attributionEntity.setImei(deviceactiveDTO.getImei());
        attributionEntity.setAndroidid(deviceactiveDTO.getAndroidId());
        attributionEntity.setOaid(deviceactiveDTO.getOaid());
        attributionEntity.setCaid1(deviceactiveDTO.getCaid1());
        attributionEntity.setCaid2(deviceactiveDTO.getCaid2());
        attributionEntity.setIp(deviceactiveDTO.getClientIp());
        attributionEntity.setCountry(IpUtil.getCountryCodeByIp(deviceactiveDTO.getClientIp()));
        attributionEntity.setUa(deviceactiveDTO.getUa());
        attributionEntity.setAppKey(deviceactiveDTO.getAppKey());
        attributionEntity.setAttributionType(attributionType.getCode());
        attributionEntity.setBiChannel(Util.getBiChannel(deviceactiveDTO.getPlatform(), deviceactiveDTO.getChannel(), deviceactiveDTO.getSubChan()));
        attributionEntity.setReAttributionUpload(Boolean.FALSE);
        attributionEntity.setClientVersion(deviceactiveDTO.getClientVersion());
        attributionEntity.setReAttributionLostSeconds(reAttributionLostSeconds);

        // 短时间内多个active或者new device上报处理
        String attributionLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_LOCK, projectId, appKey, deviceactiveDTO.getDeviceId());
        String attributionLockValue = Util.generateUUIDWithoutHyphen();
        Boolean lockSuccess = cacheManager.tryGetDistributedLock(attributionLockKey, attributionLockValue);
        if (!lockSuccess) {
            return null;
        }
        try {
            // 重新判断归因信息，防止短时间内多个归因上报设备已有归因信息
            String attributionIdRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, deviceactiveDTO.getDeviceId());
            String attributionInfoId = cacheManager.getString(attributionIdRedisKey);
            // The same cached double check as attribution: matching union-ness and an install
            // within a day return the cached record unsaved and unlogged.
            if (StringUtils.hasText(attributionInfoId)) {
                String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_ID, projectId, attributionEntity.getAppKey(), attributionInfoId);
                String attributionInfo = cacheManager.getString(attributionRedisKey);
                if (StringUtils.hasText(attributionInfo)) {
                    AttributionEntity doubleCheckAttributionEntity = JsonUtil.jsonToObject(attributionInfo, AttributionEntity.class);
                    if (doubleCheckAttributionEntity != null
                            && !differentChannelActiveAndNew(projectId, doubleCheckAttributionEntity.getBiChannel(), attributionEntity.getBiChannel())
                            && doubleCheckAttributionInfo((doubleCheckAttributionEntity.getInstallTs()), eventTimestamp)) {
                        return doubleCheckAttributionEntity;
                    }
                }
            }

            // Null when the channel is not a configured union channel; the no-click branch below
            // reads its organic affiliation, so callers rely on the channel existing.
            ProjectChannel unionChannelInfo = getUnionChannel(projectId, attributionEntity.getBiChannel());
            LastClickInfo lastClickInfo = new LastClickInfo();
            lastClickInfo.setHasClick(Boolean.FALSE);

            attributionEntity.setAdid(DeviceInfoUtil.getAndroidAdid(deviceactiveDTO.getImei(), deviceactiveDTO.getOaid(), deviceactiveDTO.getAndroidId(), deviceactiveDTO.getDeviceId()));

            // Last-click channels search the union click table filtered by media; API channels
            // delegate to a named bean.
            lastClickInfo = getUnionChannelClickInfo(deviceactiveDTO, unionChannelInfo);
            attributionEntity.setAttributionDeviceInfo(lastClickInfo.getAttributionDeviceInfo());

            // 设置渠道信息
            if (lastClickInfo != null && lastClickInfo.getHasClick()) {
                TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(lastClickInfo.getClickEntity().getTrack_id());
                if (lastClickInfo.getClickEntity().getTs() != null) {
                    attributionEntity.setClickTime(DateUtil.zoneFormat(lastClickInfo.getClickEntity().getTs().intValue(), Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
                    attributionEntity.setClickTs(lastClickInfo.getClickEntity().getTs());
                }
                attributionEntity.setMedia(lastClickInfo.getClickEntity().getMedia());
                if (trackInfo != null) {
                    attributionEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
                }
                attributionEntity.setNetworkname(lastClickInfo.getClickEntity().getNetworkname());
                attributionEntity.setAccount_id(lastClickInfo.getClickEntity().getAccount_id());
                attributionEntity.setTracker(getMobileMediaTrackerMd5(lastClickInfo.getClickEntity().getTrack_id(), lastClickInfo.getClickEntity().getNetworkname(), lastClickInfo.getClickEntity().getCampaign_id(),
                        lastClickInfo.getClickEntity().getCampaign_name(), lastClickInfo.getClickEntity().getAdgroup_id(), lastClickInfo.getClickEntity().getAdgroup_name(), lastClickInfo.getClickEntity().getCreative_id(),
                        lastClickInfo.getClickEntity().getCreative_name()));
                // Trackername is set only when the click has a track name or track id, otherwise
                // it stays unset.
                if (StringUtils.hasText(lastClickInfo.getClickEntity().getTrack_name()) || lastClickInfo.getClickEntity().getTrack_id() != null) {
                    attributionEntity.setTrackername(lastClickInfo.getClickEntity().getTrack_name() + ":" + lastClickInfo.getClickEntity().getTrack_id());
                }
                attributionEntity.setCampaign_id(lastClickInfo.getClickEntity().getCampaign_id());
                attributionEntity.setCampaign_name(lastClickInfo.getClickEntity().getCampaign_name());
                attributionEntity.setAdgroup_id(lastClickInfo.getClickEntity().getAdgroup_id());
                attributionEntity.setAdgroup_name(lastClickInfo.getClickEntity().getAdgroup_name());
                attributionEntity.setCreative_id(lastClickInfo.getClickEntity().getCreative_id());
                attributionEntity.setCreative_name(lastClickInfo.getClickEntity().getCreative_name());
                attributionEntity.setCaid(lastClickInfo.getClickEntity().getCaid());
                attributionEntity.setCallback(lastClickInfo.getClickEntity().getCallback());
                attributionEntity.setCallbackParam(lastClickInfo.getClickEntity().getCallback_param());
                attributionEntity.setCsite(lastClickInfo.getClickEntity().getCsite());
                attributionEntity.setSiteid(lastClickInfo.getClickEntity().getSiteid());
                attributionEntity.setConvert(lastClickInfo.getClickEntity().getConvert());
                attributionEntity.setRequest_id(lastClickInfo.getClickEntity().getRequest_id());
                attributionEntity.setMid1(lastClickInfo.getClickEntity().getMid1());
                attributionEntity.setMid2(lastClickInfo.getClickEntity().getMid2());
                attributionEntity.setMid3(lastClickInfo.getClickEntity().getMid3());
                attributionEntity.setMid4(lastClickInfo.getClickEntity().getMid4());
                attributionEntity.setMid5(lastClickInfo.getClickEntity().getMid5());
                attributionEntity.setMid6(lastClickInfo.getClickEntity().getMid6());
                // Track id and log id are null-checked here because API-type channels may return
                // clicks without them.
                if (lastClickInfo.getClickEntity().getTrack_id() != null) {
                    attributionEntity.setTrack_id(lastClickInfo.getClickEntity().getTrack_id().toString());
                }
                attributionEntity.setTrack_name(lastClickInfo.getClickEntity().getTrack_name());
                if (lastClickInfo.getClickEntity().getLogId() != null) {
                    attributionEntity.setClickLogId(lastClickInfo.getClickEntity().getLogId().toString());
                }
                attributionEntity.setPhoto_id(lastClickInfo.getClickEntity().getPhotoid());
                attributionEntity.setElement_info(lastClickInfo.getClickEntity().getElement_info());
                attributionEntity.setClick_id(lastClickInfo.getClickEntity().getClick_id());
                attributionEntity.setCreative_components_info(lastClickInfo.getClickEntity().getCreative_components_info());
            } else {
                // The channel's organic affiliation decides whether unmatched installs count as
                // plain organic or as union-channel organic.
                if (MediaEnum.ORGANIC.getCode().equals(unionChannelInfo.getOrganicAffiliation())) {
                    attributionEntity.setMedia(MediaEnum.ORGANIC.getCode());
                    attributionEntity.setNetworkname(MediaEnum.ORGANIC.getCode());
                    attributionEntity.setTracker(getOrganicTrackerMd5(MediaEnum.ORGANIC.getCode()));
                    attributionEntity.setAttributionDeviceInfo("");
                } else {
                    attributionEntity.setMedia(MediaEnum.UNION_CHANNEL_ORGANIC.getCode());
                    attributionEntity.setNetworkname(MediaEnum.UNION_CHANNEL_ORGANIC.getCode());
                    attributionEntity.setTracker(getOrganicTrackerMd5(MediaEnum.UNION_CHANNEL_ORGANIC.getCode()));
                    attributionEntity.setAttributionDeviceInfo("");
                }
            }

            // Always saved to the Android collection and cached for seven days.
            dynamicMongoTemplate.save(projectId, attributionEntity, MongoTableEnum.ANDROID_ATTRIBUTION.getName());
            // 归因成功时，增加设备激活的redis缓存信息，7天
            cacheAttributionDeviceInfo(projectId, attributionEntity, 7 * 24 * 60 * 60 * 1000L);
            log.info("[unionChannelAttribution] attribution success,projectId={},deviceId={},attributionInfo={}", deviceactiveDTO.getProjectId(), deviceactiveDTO.getDeviceId(), attributionEntity);

            // 写入BI日志
            if (AttributionTypeEnum.ATTRIBUTION_INSTALL.equals(attributionType)
                    || AttributionTypeEnum.ATTRIBUTION_NEW_DEVICE.equals(attributionType)) {
                biLogManager.writeBiLogAdevent(attributionEntity);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cacheManager.releaseDistributedLock(attributionLockKey, attributionLockValue);
        }

        // Null only when the lock was not obtained.
        return attributionEntity;
    }

    /**
     * 联运回传
     * @param attributionEntity 最新的归因信息
     * @param deviceactiveDTO 激活信息
     * @param attributionType 归因类型
     * @return
     */

    public AttributionEntity unionChannelRetargeting(AttributionEntity attributionEntity, DeviceactiveDTO deviceactiveDTO,AttributionTypeEnum attributionType) {
        //1.给 android 用户增加新设备归因
        String projectId = deviceactiveDTO.getProjectId();
        String appKey = deviceactiveDTO.getAppKey();
        int eventTimestamp = Integer.parseInt(deviceactiveDTO.getReceiveTime());
        Integer platform = Integer.valueOf(deviceactiveDTO.getPlatform());

        // 流失秒数
        Integer retargetingSeconds = (Integer.parseInt(deviceactiveDTO.getReceiveTime()) - attributionEntity.getLastLoginTs().intValue());

        AttributionEntity retargetingEntity = new AttributionEntity();
        // Reuses the earlier record's id, so a save below replaces that record.
        retargetingEntity.setId(attributionEntity.getId());
        // 设置安装时间为激活时间
        retargetingEntity.setInstallTime(DateUtil.zoneFormat(eventTimestamp, Constant.DEFAULT_TIMEZONE,DateUtil.DTF_DATETIME));
        retargetingEntity.setInstallTs(eventTimestamp);
        retargetingEntity.setNewDeviceTs(eventTimestamp);
        retargetingEntity.setPid(projectId);
        retargetingEntity.setPlatform(platform);
        retargetingEntity.setChannel(deviceactiveDTO.getChannel());
        retargetingEntity.setSubChan(deviceactiveDTO.getSubChan());

        retargetingEntity.setDeviceId(deviceactiveDTO.getDeviceId());
        retargetingEntity.setDeviceTimezone(deviceactiveDTO.getDTimezone());
        retargetingEntity.setOsVersion(deviceactiveDTO.getDeviceSystem());
        retargetingEntity.setDeviceType(deviceactiveDTO.getDeviceModel());

        retargetingEntity.setImei(deviceactiveDTO.getImei());
        retargetingEntity.setAndroidid(deviceactiveDTO.getAndroidId());
        retargetingEntity.setOaid(deviceactiveDTO.getOaid());
        retargetingEntity.setCaid1(deviceactiveDTO.getCaid1());
        retargetingEntity.setCaid2(deviceactiveDTO.getCaid2());

        retargetingEntity.setIp(deviceactiveDTO.getClientIp());
        retargetingEntity.setCountry(IpUtil.getCountryCodeByIp(deviceactiveDTO.getClientIp()));
        retargetingEntity.setUa(deviceactiveDTO.getUa());
        retargetingEntity.setAppKey(deviceactiveDTO.getAppKey());

        retargetingEntity.setAttributionType(attributionType.getCode());

        retargetingEntity.setBiChannel(Util.getBiChannel(deviceactiveDTO.getPlatform(), deviceactiveDTO.getChannel(), deviceactiveDTO.getSubChan()));
        retargetingEntity.setReAttributionUpload(Boolean.FALSE);
        retargetingEntity.setClientVersion(deviceactiveDTO.getClientVersion());
        //流失时间
        retargetingEntity.setReAttributionLostSeconds(retargetingSeconds);

        //重拉模式完成重新归因回传，调整此状态。
        retargetingEntity.setRetargetingAttribution(Boolean.FALSE);

        //获取联运重拉锁
        String retargetingLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                CacheKey.RedisKeyPrefix.RETARGETING_LOCK, projectId, appKey, deviceactiveDTO.getDeviceId()
        );
        String retargetingLockValue = Util.generateUUIDWithoutHyphen();
        // Shares the retargeting lock key with retargeting, not the attribution lock.
        Boolean lockSuccess = cacheManager.tryGetDistributedLock(retargetingLockKey, retargetingLockValue);
        if (!lockSuccess) {
            return null;
        }
        try {
            //获取联运渠道信息
            ProjectChannel unionChannelInfo = getUnionChannel(projectId, retargetingEntity.getBiChannel());

            LastClickInfo lastClickInfo = new LastClickInfo();
            lastClickInfo.setHasClick(Boolean.FALSE);
            retargetingEntity.setAdid(DeviceInfoUtil.getAndroidAdid(
                    deviceactiveDTO.getImei(), deviceactiveDTO.getOaid(), deviceactiveDTO.getAndroidId(), deviceactiveDTO.getDeviceId()));
            //#采用 截止目前时间为本次到达时间前期全量联运渠道用户，使用即时归因逻辑，接受 归因窗口的点击作为最后点击
            lastClickInfo = getUnionChannelClickInfo(deviceactiveDTO, unionChannelInfo);
            retargetingEntity.setAttributionDeviceInfo(lastClickInfo.getAttributionDeviceInfo());

            // Unlike retargeting there is no toutiao, ASA or CPA comparison; only the
            // union-channel click decides.
            if (lastClickInfo != null && lastClickInfo.getHasClick()) {
                TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(lastClickInfo.getClickEntity().getTrack_id());

                if (lastClickInfo.getClickEntity().getTs() != null) {
                    retargetingEntity.setClickTime(DateUtil.zoneFormat(lastClickInfo.getClickEntity().getTs(), Constant.DEFAULT_TIMEZONE,DateUtil.DTF_DATETIME));
                    retargetingEntity.setClickTs(lastClickInfo.getClickEntity().getTs());
                }
                // 直接使用clickEntity信息
                retargetingEntity.setMedia(lastClickInfo.getClickEntity().getMedia());
                if (trackInfo != null) {
                    retargetingEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
                }
                retargetingEntity.setNetworkname(lastClickInfo.getClickEntity().getNetworkname());
                retargetingEntity.setAccount_id(lastClickInfo.getClickEntity().getAccount_id());
                retargetingEntity.setTracker(getMobileMediaTrackerMd5(lastClickInfo.getClickEntity().getTrack_id(), lastClickInfo.getClickEntity().getNetworkname(),
                        lastClickInfo.getClickEntity().getCampaign_id(), lastClickInfo.getClickEntity().getCampaign_name(), lastClickInfo.getClickEntity().getAdgroup_id(),
                        lastClickInfo.getClickEntity().getAdgroup_name(), lastClickInfo.getClickEntity().getCreative_id(), lastClickInfo.getClickEntity().getCreative_name()));

                if (StringUtils.hasText(lastClickInfo.getClickEntity().getTrack_name()) || lastClickInfo.getClickEntity().getTrack_id() != null) {
                    retargetingEntity.setTrackername(lastClickInfo.getClickEntity().getTrack_name() + ":" + lastClickInfo.getClickEntity().getTrack_id());
                }

                retargetingEntity.setCampaign_id(lastClickInfo.getClickEntity().getCampaign_id());
                retargetingEntity.setCampaign_name(lastClickInfo.getClickEntity().getCampaign_name());
                retargetingEntity.setAdgroup_id(lastClickInfo.getClickEntity().getAdgroup_id());
                retargetingEntity.setAdgroup_name(lastClickInfo.getClickEntity().getAdgroup_name());
                retargetingEntity.setCreative_id(lastClickInfo.getClickEntity().getCreative_id());
                retargetingEntity.setCreative_name(lastClickInfo.getClickEntity().getCreative_name());
                retargetingEntity.setCaid(lastClickInfo.getClickEntity().getCaid());
                retargetingEntity.setCallback(lastClickInfo.getClickEntity().getCallback());
                retargetingEntity.setCallbackParam(lastClickInfo.getClickEntity().getCallback_param());
                retargetingEntity.setCsite(lastClickInfo.getClickEntity().getCsite());
                retargetingEntity.setSiteid(lastClickInfo.getClickEntity().getSiteid());
                retargetingEntity.setConvert(lastClickInfo.getClickEntity().getConvert());
                retargetingEntity.setRequest_id(lastClickInfo.getClickEntity().getRequest_id());

                retargetingEntity.setMid1(lastClickInfo.getClickEntity().getMid1());
                retargetingEntity.setMid2(lastClickInfo.getClickEntity().getMid2());
                retargetingEntity.setMid3(lastClickInfo.getClickEntity().getMid3());
                retargetingEntity.setMid4(lastClickInfo.getClickEntity().getMid4());
                retargetingEntity.setMid5(lastClickInfo.getClickEntity().getMid5());
                retargetingEntity.setMid6(lastClickInfo.getClickEntity().getMid6());

				if (lastClickInfo.getClickEntity().getTrack_id() != null) {
                    retargetingEntity.setTrack_id(lastClickInfo.getClickEntity().getTrack_id().toString());
                }
                retargetingEntity.setTrack_name(lastClickInfo.getClickEntity().getTrack_name());

                if (lastClickInfo.getClickEntity().getLogId() != null) {
                    retargetingEntity.setClickLogId(lastClickInfo.getClickEntity().getLogId().toString());

                }

                retargetingEntity.setPhoto_id(lastClickInfo.getClickEntity().getPhotoid());
                retargetingEntity.setElement_info(lastClickInfo.getClickEntity().getElement_info());

                retargetingEntity.setClick_id(lastClickInfo.getClickEntity().getClick_id());
                retargetingEntity.setCreative_components_info(lastClickInfo.getClickEntity().getCreative_components_info());

            } else if (MediaEnum.ORGANIC.getCode().equals(unionChannelInfo.getOrganicAffiliation())) {
                retargetingEntity.setMedia(MediaEnum.ORGANIC.getCode());
                retargetingEntity.setNetworkname(MediaEnum.ORGANIC.getCode());
                retargetingEntity.setTracker(getOrganicTrackerMd5(MediaEnum.ORGANIC.getCode()));
                retargetingEntity.setAttributionDeviceInfo("");

            } else {
                // 联运未归因到渠道，属于联运自然量
                retargetingEntity.setMedia(MediaEnum.UNION_CHANNEL_ORGANIC.getCode());
                retargetingEntity.setNetworkname(MediaEnum.UNION_CHANNEL_ORGANIC.getCode());
                retargetingEntity.setTracker(getOrganicTrackerMd5(MediaEnum.UNION_CHANNEL_ORGANIC.getCode()));
                retargetingEntity.setAttributionDeviceInfo("");
            }

            //重拉模式完成开关打开并且开启有效， 增加归因信息到尾段，作为回传重新归因信息

            if (lastClickInfo.getHasClick()) {
                //获取点击的渠道信息
                TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(lastClickInfo.getClickEntity().getTrack_id());

                // Becomes a retargeting attribution only with a click whose track exists, an app
                // retargeting-attribution window, a gap at or beyond that window and the track's
                // state TRUE.
                if (trackInfo != null) {

                    if (isAppRetargetingAttributionOpen(deviceactiveDTO.getAppKey())) {

                        Integer retargetingAttributionWindow = getAppRetargetingAttributionWindow(deviceactiveDTO.getAppKey());

                        // 流失秒数 大于等于 重回归因窗口 并且 开启重归因 并且 在点击的渠道开启的情况下，回传重新归因
                        Boolean retargetingAttributionState = (retargetingSeconds >= retargetingAttributionWindow) && Boolean.TRUE.equals(trackInfo.getRetargetingAttributionState());
                        retargetingEntity.setRetargetingAttribution(retargetingAttributionState);
                    }
                }

            }

            // 如果重拉模式完成重新归因重新开启，那么需要进行重新归因，忽略本次回传
            if (Boolean.TRUE.equals(retargetingEntity.getRetargetingAttribution())) {

                // Saved over the earlier record in the Android collection and cached for 604800000
                // ms, seven days.
                retargetingEntity.setAttributionType(AttributionTypeEnum.RE_ATTRIBUTION.getCode());
                dynamicMongoTemplate.save(projectId, retargetingEntity, MongoTableEnum.ANDROID_ATTRIBUTION.getName());
                //缓存归因信息，7天
                cacheAttributionDeviceInfo(projectId, retargetingEntity, 604800000L);
                //重新归因后，记录打底的表
                biLogManager.writeBiLogAdnewdevice(retargetingEntity,deviceactiveDTO);
                log.info("[unionChannelRetargeting] retargeting attribution success,projectId={},deviceId={},retargetingInfo={},attributionInfo={}",
                        deviceactiveDTO.getProjectId(), deviceactiveDTO.getDeviceId(), retargetingEntity, attributionEntity);

            } else {
                //写入联运渠道回传的过期数据表
                biLogManager.writeBiLogAdretargeting(retargetingEntity,deviceactiveDTO);
                log.info("[unionChannelRetargeting] retargeting success,projectId={},deviceId={},retargetingInfo={},attributionInfo={}",
                        deviceactiveDTO.getProjectId(), deviceactiveDTO.getDeviceId(), retargetingEntity, attributionEntity);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cacheManager.releaseDistributedLock(retargetingLockKey, retargetingLockValue);
        }

        // Null only when the lock was not obtained.
        return retargetingEntity;
    }

    /**
     * 最后点击归因
     * @param deviceactiveDTO 激活数据
     * @param isBooking 预约点击
     * @return
     */
    public LastClickInfo lastClickAttribution(DeviceactiveDTO deviceactiveDTO, Boolean isBooking, Boolean isSearch) {
        //最后点击归因，使用基于设备id匹配优先，ip + ua 匹配其次。
        LastClickInfo lastClickInfo = new LastClickInfo();
        // Each identifier is tried in turn; a click found but outside the window leaves hasClick
        // false, so the next identifier is still tried.
        lastClickInfo.setHasClick(Boolean.FALSE);
        String projectId = deviceactiveDTO.getProjectId();
        String appKey = deviceactiveDTO.getAppKey();
        // Clicks must be strictly earlier than this receive time, both in the Mongo query and in
        // validClick.
        int eventTimestamp = Integer.parseInt(deviceactiveDTO.getReceiveTime());
        Integer platform = Integer.valueOf(deviceactiveDTO.getPlatform());

        MongoTableEnum mongoTable;
        if (PlatformEnum.IOS.getCode().equals(platform)) {
            // isBooking picks the booking-click table; isSearch is passed down to restrict matches
            // to search-type tracks.
            mongoTable = (isBooking ? MongoTableEnum.IOS_BOOKING_CLICK : MongoTableEnum.IOS_CLICK);
            //[先idfa 匹配,在caid1，caid2匹配。没有匹配到再ipua匹配]
            // ios匹配顺序， idfa(排除 00000000-0000-0000-0000-000000000000)，caid1,caid2,ipua
            if (StringUtils.hasText(deviceactiveDTO.getIdfa()) &&
                    !"00000000-0000-0000-0000-000000000000".equals(deviceactiveDTO.getIdfa())) {

                ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.IDFA,
                        deviceactiveDTO.getIdfa(), eventTimestamp, mongoTable,isSearch);

                lastClickInfo.setHasClick(clickEntity != null && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
                if (lastClickInfo.getHasClick()) {
                    lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.IDFA.getField());
                    lastClickInfo.setClickEntity(clickEntity);
                }
            }
            //其次 采用caid1 是否能匹配到点击
            if (!lastClickInfo.getHasClick() && StringUtils.hasText(deviceactiveDTO.getCaid1())) {
                ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.CAID1,
                        deviceactiveDTO.getCaid1(), eventTimestamp, mongoTable,isSearch);

                lastClickInfo.setHasClick(clickEntity != null && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
                if (lastClickInfo.getHasClick()) {
                    lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.CAID1.getField());
                    lastClickInfo.setClickEntity(clickEntity);
                }
            }

            if (!lastClickInfo.getHasClick() && StringUtils.hasText(deviceactiveDTO.getCaid2())) {
                ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.CAID2,
                        deviceactiveDTO.getCaid2(), eventTimestamp, mongoTable,isSearch);

                lastClickInfo.setHasClick(clickEntity != null && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
                if (lastClickInfo.getHasClick()) {
                    lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.CAID2.getField());
                    lastClickInfo.setClickEntity(clickEntity);
                }
            }

        } else if (PlatformEnum.HARMONY.getCode().equals(platform)) {
            // Harmony always uses its single click table, so isBooking makes no difference on this
            // platform.
            mongoTable = MongoTableEnum.HARMONY_CLICK;
            //匹配顺序：oaid > ipua
            if (StringUtils.hasText(deviceactiveDTO.getOaid()) &&
                    !"00000000-0000-0000-0000-000000000000".equals(deviceactiveDTO.getOaid())) {

                ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.OAID,
                        deviceactiveDTO.getOaid(), eventTimestamp, mongoTable,isSearch);

                lastClickInfo.setHasClick(clickEntity != null && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
                if (lastClickInfo.getHasClick()) {
                    lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.OAID.getField());
                    lastClickInfo.setClickEntity(clickEntity);
                }
            }

        } else {
            // 匹配顺序 imei>oaid>androidid>ipua
            mongoTable = (isBooking ? MongoTableEnum.ANDROID_BOOKING_CLICK : MongoTableEnum.ANDROID_CLICK);
            if (StringUtils.hasText(deviceactiveDTO.getImei())) {
                ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.IMEI,
                        deviceactiveDTO.getImei(), eventTimestamp, mongoTable,isSearch);

                lastClickInfo.setHasClick(clickEntity != null && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
                if (lastClickInfo.getHasClick()) {
                    lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.IMEI.getField());
                    lastClickInfo.setClickEntity(clickEntity);
                }
            }

            if (!lastClickInfo.getHasClick() && StringUtils.hasText(deviceactiveDTO.getOaid()) &&
                    !"00000000-0000-0000-0000-000000000000".equals(deviceactiveDTO.getOaid())) {

                ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.OAID,
                        deviceactiveDTO.getOaid(), eventTimestamp, mongoTable,isSearch);
                //判断有效时间点击
                lastClickInfo.setHasClick(clickEntity != null && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
                if (lastClickInfo.getHasClick()) {
                    lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.OAID.getField());
                    lastClickInfo.setClickEntity(clickEntity);
                }
            }

            if (!lastClickInfo.getHasClick() && StringUtils.hasText(deviceactiveDTO.getAndroidId())
                    && !"0000000000000000".equals(deviceactiveDTO.getAndroidId())) {

                ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.ANDROIDID,
                        deviceactiveDTO.getAndroidId(), eventTimestamp, mongoTable,isSearch);
                //判断有效时间点击
                lastClickInfo.setHasClick(clickEntity != null && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
                if (lastClickInfo.getHasClick()) {
                    lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.ANDROIDID.getField());
                    lastClickInfo.setClickEntity(clickEntity);
                }
            }
        }

        // IP plus user agent is the last resort for every platform, and uses the same table as the
        // identifiers.
        if (!lastClickInfo.getHasClick()) {
            //尝试ipua做匹配
            String ipUa = DeviceInfoUtil.getIpUa(deviceactiveDTO.getClientIp(), deviceactiveDTO.getUa());

            ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.IPUA,
                    ipUa, eventTimestamp, mongoTable,isSearch);
            // 验证时间有效性
            lastClickInfo.setHasClick(clickEntity != null && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
            if (lastClickInfo.getHasClick()) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.IPUA.getField());
                lastClickInfo.setClickEntity(clickEntity);
            }
        }
        // hasClick false means no identifier produced a click inside its window; clickEntity is
        // then unset.
        return lastClickInfo;
    }


    /**
     * 广告投放(jh,高德等)归因
     *
     * @param deviceactiveDTO
     * @return
     */
    public LastClickInfo cpaLastClickAttribution(DeviceactiveDTO deviceactiveDTO) {
        LastClickInfo lastClickInfo = new LastClickInfo();
        // Searches only the CPA click table with the iOS identifiers, whatever the platform, and
        // never restricts to search tracks.
        lastClickInfo.setHasClick(Boolean.FALSE);
        String projectId = deviceactiveDTO.getProjectId();
        String appKey = deviceactiveDTO.getAppKey();
        int eventTimestamp = Integer.parseInt(deviceactiveDTO.getReceiveTime());
        Integer platform = Integer.valueOf(deviceactiveDTO.getPlatform());
        // One table for every platform, with idfa, caid1, caid2 and then IP plus user agent tried
        // in that order.
        MongoTableEnum mongoTable = MongoTableEnum.CPA_CLICK;
        if (StringUtils.hasText(deviceactiveDTO.getIdfa())
                && !"00000000-0000-0000-0000-000000000000".equals(deviceactiveDTO.getIdfa())
        ) {
            ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.IDFA,
                    deviceactiveDTO.getIdfa(), eventTimestamp, mongoTable);
            lastClickInfo.setHasClick(clickEntity != null
                    && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
            if (lastClickInfo.getHasClick()) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.IDFA.getField());
                lastClickInfo.setClickEntity(clickEntity);
            }
        }

        if (!lastClickInfo.getHasClick()
                && StringUtils.hasText(deviceactiveDTO.getCaid1())) {
            ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.CAID1,
                    deviceactiveDTO.getCaid1(), eventTimestamp, mongoTable);
            lastClickInfo.setHasClick(clickEntity != null
                    && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
            if (lastClickInfo.getHasClick()) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.CAID1.getField());
                lastClickInfo.setClickEntity(clickEntity);
            }
        }

        if (!lastClickInfo.getHasClick()
                && StringUtils.hasText(deviceactiveDTO.getCaid2())) {
            ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.CAID2,
                    deviceactiveDTO.getCaid2(), eventTimestamp, mongoTable);
            lastClickInfo.setHasClick(clickEntity != null
                    && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
            if (lastClickInfo.getHasClick()) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.CAID2.getField());
                lastClickInfo.setClickEntity(clickEntity);
            }
        }

        // Like lastClickAttribution, an out-of-window identifier match does not stop the IP plus
        // user agent attempt.
        if (!lastClickInfo.getHasClick()) {
            String ipUa = DeviceInfoUtil.getIpUa(deviceactiveDTO.getClientIp(), deviceactiveDTO.getUa());
            ClickEntity clickEntity = getClickByDeviceInfo(projectId, platform, DeviceInfoEnum.IPUA,
                    ipUa, eventTimestamp, mongoTable);
            lastClickInfo.setHasClick(clickEntity != null
                    && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
            if (lastClickInfo.getHasClick()) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.IPUA.getField());
                lastClickInfo.setClickEntity(clickEntity);
            }
        }
        return lastClickInfo;
    }


    /**
     * 渠道点击归因
     *
     * @param deviceactiveDTO
     * @param unionChannelInfo
     * @return
     */
    public LastClickInfo getUnionChannelClickInfo(DeviceactiveDTO deviceactiveDTO, ProjectChannel unionChannelInfo) {
        LastClickInfo lastClickInfo = new LastClickInfo();
        lastClickInfo.setHasClick(Boolean.FALSE);
        // No channel or an unrecognised attribution type yields no click rather than an error.
        if(unionChannelInfo == null){
            return lastClickInfo;
        }

        UnionChannelAttributionType ucAttributionType = UnionChannelAttributionType.fromValue(unionChannelInfo.getAttributionType());
        if(ucAttributionType == null){
            return lastClickInfo;
        }

        switch (ucAttributionType) {
            case LAST_CLICK:
                // Last-click channels search the union click table, keeping only clicks whose
                // media equals the channel's media platform code.
                return unionLastClickAttribution(deviceactiveDTO, unionChannelInfo.getMediaPlatformCode());
            case API:
                // API channels are served by the Spring bean whose name equals the media platform
                // code; it must implement UnionChannelTrackingProcess.
                UnionChannelTrackingProcess unionChannelTrackingProcess = (UnionChannelTrackingProcess) SpringContextUtil.getBean(unionChannelInfo.getMediaPlatformCode());
                return unionChannelTrackingProcess.getAttributionInfo(deviceactiveDTO);
        }
        // Reached for attribution types other than the two handled above.
        return lastClickInfo;
    }

    /**
     * 渠道归因(oppo,vivo等)
     *
     * @param deviceactiveDTO
     * @return
     */
    public LastClickInfo unionLastClickAttribution(DeviceactiveDTO deviceactiveDTO, String clickMedia) {
        LastClickInfo lastClickInfo = new LastClickInfo();
        lastClickInfo.setHasClick(Boolean.FALSE);
        String projectId = deviceactiveDTO.getProjectId();
        String appKey = deviceactiveDTO.getAppKey();
        int eventTimestamp = Integer.parseInt(deviceactiveDTO.getReceiveTime());
        // Android-only identifiers: imei, then oaid, then IP plus user agent; android id is not
        // tried here.
        MongoTableEnum mongoTable = MongoTableEnum.ANDROID_UNION_CLICK;

        if (StringUtils.hasText(deviceactiveDTO.getImei())) {
            // clickMedia filters by the click's media field only when it has text.
            ClickEntity clickEntity = getUnionChanelClickByDeviceInfo(projectId, DeviceInfoEnum.IMEI,
                    deviceactiveDTO.getImei(), eventTimestamp, mongoTable, clickMedia);
            lastClickInfo.setHasClick(clickEntity != null
                    && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
            if (lastClickInfo.getHasClick()) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.IMEI.getField());
                lastClickInfo.setClickEntity(clickEntity);
            }
        }

        if (!lastClickInfo.getHasClick()
                && StringUtils.hasText(deviceactiveDTO.getOaid())
                && !"00000000-0000-0000-0000-000000000000".equals(deviceactiveDTO.getOaid())) {
            ClickEntity clickEntity = getUnionChanelClickByDeviceInfo(projectId, DeviceInfoEnum.OAID,
                    deviceactiveDTO.getOaid(), eventTimestamp, mongoTable, clickMedia);
            lastClickInfo.setHasClick(clickEntity != null
                    && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
            if (lastClickInfo.getHasClick()) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.OAID.getField());
                lastClickInfo.setClickEntity(clickEntity);
            }
        }

        if (!lastClickInfo.getHasClick()) {
            String ipUa = DeviceInfoUtil.getIpUa(deviceactiveDTO.getClientIp(), deviceactiveDTO.getUa());
            ClickEntity clickEntity = getUnionChanelClickByDeviceInfo(projectId, DeviceInfoEnum.IPUA,
                    ipUa, eventTimestamp, mongoTable, clickMedia);
            lastClickInfo.setHasClick(clickEntity != null
                    && validClick(projectId, appKey, clickEntity.getMedia(), clickEntity.getTs(), eventTimestamp));
            if (lastClickInfo.getHasClick()) {
                lastClickInfo.setAttributionDeviceInfo(DeviceInfoEnum.IPUA.getField());
                lastClickInfo.setClickEntity(clickEntity);
            }
        }
        // As in the other matchers, a click outside its window counts as no click.
        return lastClickInfo;
    }

    /**
     * PC事件归因
     *
     * @param zlEventDto
     * @param attributionType 归因类型
     * @param attributionId
     * @param reAttributionLostSeconds 二次归因时间
     * @return 归因结果；未抢到redis分布式锁时返回null
     */
    public PcAttributionEntity pcAttribution(ZlinappeventDTO zlEventDto, AttributionTypeEnum attributionType, String attributionId, Integer reAttributionLostSeconds) {
        PcAttributionEntity pcAttributionEntity = new PcAttributionEntity();
        pcAttributionEntity.setId(attributionId);
        // Receive time is the install time; click matching below uses the event time instead.
        int receiveTime = Integer.parseInt(zlEventDto.getReceiveTime());
        // PC install time is formatted in the device's timezone, whereas mobile results use the
        // default timezone.
        pcAttributionEntity.setInstallTime(DateUtil.zoneFormat(receiveTime
                , zlEventDto.getDTimezone(), DateUtil.DTF_DATETIME));
        pcAttributionEntity.setInstallTs(receiveTime);
        pcAttributionEntity.setProjectId(zlEventDto.getProjectId());
        pcAttributionEntity.setPlatform(PlatformEnum.PC.getCode());
        pcAttributionEntity.setChannel(zlEventDto.getChannel());
        pcAttributionEntity.setSubChan(zlEventDto.getSubChan());
        pcAttributionEntity.setDeviceId(zlEventDto.getDeviceId());
        // The PC ad id is the value clicks are matched on.
        pcAttributionEntity.setClidMd5(zlEventDto.getPcAdid());
        pcAttributionEntity.setDeviceTimezone(zlEventDto.getDTimezone());
        pcAttributionEntity.setOsVersion(zlEventDto.getDeviceSystem());
        pcAttributionEntity.setDeviceType(zlEventDto.getDeviceModel());
        pcAttributionEntity.setIp(zlEventDto.getClientIp());
        pcAttributionEntity.setCountry(IpUtil.getCountryCodeByIp(zlEventDto.getClientIp()));
        pcAttributionEntity.setUa(zlEventDto.getUa());
        pcAttributionEntity.setAppKey(zlEventDto.getAdAppid());
        // Set before matching, so even organic PC results name CLIDMD5 as their device info.
        pcAttributionEntity.setAttributionDeviceInfo(DeviceInfoEnum.CLIDMD5.getField());
        pcAttributionEntity.setAttributionType(attributionType.getCode());
        pcAttributionEntity.setBiChannel(Util.getBiChannel(zlEventDto.getPlatform(),zlEventDto.getChannel(),zlEventDto.getSubChan()));
        pcAttributionEntity.setReAttributionUpload(Boolean.FALSE);//默认非补传
        pcAttributionEntity.setReAttributionLostSeconds(reAttributionLostSeconds);


        // The lock key uses adAppid as the app key and shares the attribution lock prefix with
        // pcRetargeting.
        String attributionLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_LOCK, zlEventDto.getProjectId(), zlEventDto.getAdAppid(), zlEventDto.getDeviceId());
        String attributionLockValue = Util.generateUUIDWithoutHyphen();
        Boolean lockSuccess = cacheManager.tryGetDistributedLock(attributionLockKey, attributionLockValue);
        if (!lockSuccess) { //抢不到锁的线程直接返回不处理
            return null;
        }

        //拿到锁的线程开始处理
        try {
            //redis检查是否已有归因
            String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, zlEventDto.getProjectId(), zlEventDto.getAdAppid(), zlEventDto.getDeviceId());
            String attributionInfo = cacheManager.getString(attributionRedisKey);
            // The PC cache holds the whole record under the deviceId key; a record installed
            // within a day of this receive time is returned unsaved and unlogged.
            if (StringUtils.hasText(attributionInfo)) {
                PcAttributionEntity doubleCheckPcAttributionEntity = JsonUtil.jsonToObject(attributionInfo, PcAttributionEntity.class);
                if (doubleCheckPcAttributionEntity != null && doubleCheckAttributionInfo(doubleCheckPcAttributionEntity.getInstallTs(), receiveTime)) {
                    return doubleCheckPcAttributionEntity; // redis归因信息合法，直接使用
                }
            }

            PcClickEntity pcClickEntity = null;
            boolean hasClickEvent = Boolean.FALSE;
            // 带归因,且点击时间早于激活时间,且在点击有效期内
            if (StringUtils.hasText(zlEventDto.getPcAdid())) {
                // Only clicks strictly before the event time are considered; no sort is applied,
                // so the first match Mongo returns is the one checked against the window.
                Query pcClickQuery = new Query(Criteria.where("clidMd5").is(zlEventDto.getPcAdid()).and("clickTs").lt(Integer.valueOf(zlEventDto.getEventTime())));
                pcClickEntity = dynamicMongoTemplate.findOne(zlEventDto.getProjectId(), pcClickQuery, PcClickEntity.class, MongoTableEnum.PC_CLICK.getName());
                hasClickEvent = (pcClickEntity != null) && validClick(zlEventDto.getProjectId(), zlEventDto.getAdAppid(), pcClickEntity.getMedia(), pcClickEntity.getClickTs(),
                        Integer.parseInt(zlEventDto.getEventTime()));
            }

            //有点击,无点击的都记录至数据库
            if (!hasClickEvent) {
                //无点击,记为自然量
                pcAttributionEntity.setMedia(MediaEnum.ORGANIC.getCode());
                pcAttributionEntity.setMediaName(MediaEnum.ORGANIC.getCode());
                // The organic tracker hashes the media name followed by three hyphens.
                pcAttributionEntity.setTracker(getOrganicTrackerMd5(pcAttributionEntity.getMediaName()));

            } else {
                //归因
                pcAttributionEntity.setMedia(pcClickEntity.getMedia());
                pcAttributionEntity.setMediaName(pcClickEntity.getMediaName());
                pcAttributionEntity.setClickTime(pcClickEntity.getClickTime());
                pcAttributionEntity.setClickTs(pcClickEntity.getClickTs());
                pcAttributionEntity.setClickId(pcClickEntity.getClickId());
                pcAttributionEntity.setPromotionUrl(pcClickEntity.getPromotionUrl());
                pcAttributionEntity.setExtra(pcClickEntity.getExtra());
                // The click's own log id field is preferred; the generic logId is used only when
                // it is absent.
                if (pcClickEntity.getClickLogId() != null) {
                    pcAttributionEntity.setClickLogId(pcClickEntity.getClickLogId().toString());
                } else if (pcClickEntity.getLogId() != null) {
                    pcAttributionEntity.setClickLogId(pcClickEntity.getLogId().toString());
                }
                pcAttributionEntity.setAttributionDeviceInfo(DeviceInfoEnum.CLIDMD5.getField());
                // A provisional tracker from the media name with empty ids, replaced below when
                // the click's track is found.
                pcAttributionEntity.setTracker(getPcMediaTrackerMd5(pcAttributionEntity.getMediaName(), "", "", ""));
                if (pcClickEntity.getTrack_id() != null) {
                    TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(pcClickEntity.getTrack_id());
                    if (trackInfo != null) {
                        // A click timestamp from the track overrides the click time copied above
                        // and is formatted in the default timezone.
                        if (pcClickEntity.getTs() != null) {
                            pcAttributionEntity.setClickTime(DateUtil.zoneFormat(pcClickEntity.getTs().intValue(), Constant.DEFAULT_TIMEZONE.intValue()
                                    , DateUtil.DTF_DATETIME));
                            pcAttributionEntity.setClickTs(pcClickEntity.getTs());
                        }
                        pcAttributionEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
                        pcAttributionEntity.setNetworkname(pcClickEntity.getNetworkname());
                        pcAttributionEntity.setAccount_id(pcClickEntity.getAccount_id());
                        // Once the track is known, the tracker is rebuilt from network name and
                        // campaign, adgroup and creative ids.
                        pcAttributionEntity.setTracker(getPcMediaTrackerMd5(pcClickEntity.getNetworkname(), pcClickEntity.getCampaign_id(), pcClickEntity.getAdgroup_id(), pcClickEntity.getCreative_id()));
                        pcAttributionEntity.setTrackername(pcClickEntity.getTrack_name() + ":" + pcClickEntity.getTrack_id());
                        pcAttributionEntity.setCampaign_id(pcClickEntity.getCampaign_id());
                        pcAttributionEntity.setCampaign_name(pcClickEntity.getCampaign_name());
                        pcAttributionEntity.setAdgroup_id(pcClickEntity.getAdgroup_id());
                        pcAttributionEntity.setAdgroup_name(pcClickEntity.getAdgroup_name());
                        pcAttributionEntity.setCreative_id(pcClickEntity.getCreative_id());
                        pcAttributionEntity.setCreative_name(pcClickEntity.getCreative_name());
                        pcAttributionEntity.setCallback(pcClickEntity.getCallback());
                        pcAttributionEntity.setTrack_id(pcClickEntity.getTrack_id().toString());
                        pcAttributionEntity.setTrack_name(pcClickEntity.getTrack_name());
                    }
                }
            }
            // Saved, then cached under the deviceId key for 604800000 ms, seven days.
            dynamicMongoTemplate.save(zlEventDto.getProjectId(), pcAttributionEntity, MongoTableEnum.PC_ATTRIBUTION.getName());
            cacheManager.setString(attributionRedisKey, 604800000L, JsonUtil.objectToJson(pcAttributionEntity));
            log.info("[pcAttribution] pc attribution success,projectId={},deviceId={},attributionInfo={}",
                    zlEventDto.getProjectId(), zlEventDto.getDeviceId(), pcAttributionEntity);

            // Every fresh PC attribution writes Adevent, whatever attributionType it has.
            biLogManager.writeBiLogAdevent(pcAttributionEntity);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cacheManager.releaseDistributedLock(attributionLockKey, attributionLockValue);
        }
        // Null only when the lock was not obtained.
        return pcAttributionEntity;
    }

    /**
     * pc重定向归因
     *
     * @param pcAttributionEntity pc端归因结果
     * @param zlEventDto          激活事件
     */
    public PcAttributionEntity pcRetargeting(PcAttributionEntity pcAttributionEntity,
                                             ZlinappeventDTO zlEventDto, AttributionTypeEnum attributionType) {

        PcAttributionEntity pcRetargetingEntity = new PcAttributionEntity();
        int receiveTime = Integer.parseInt(zlEventDto.getReceiveTime());
        //距离上次登录的秒数
        Integer retargetingSeconds = receiveTime - pcAttributionEntity.getLastLoginTs();

        //设置重归因安装时间为本次receivetime
        pcRetargetingEntity.setInstallTime(DateUtil.zoneFormat(receiveTime, zlEventDto.getDTimezone(), DateUtil.DTF_DATETIME));
        pcRetargetingEntity.setInstallTs(receiveTime);
        pcRetargetingEntity.setProjectId(zlEventDto.getProjectId());
        pcRetargetingEntity.setPlatform(PlatformEnum.PC.getCode());
        pcRetargetingEntity.setChannel(zlEventDto.getChannel());
        pcRetargetingEntity.setSubChan(zlEventDto.getSubChan());
        pcRetargetingEntity.setDeviceId(zlEventDto.getDeviceId());
        pcRetargetingEntity.setClidMd5(zlEventDto.getPcAdid());
        pcRetargetingEntity.setDeviceTimezone(zlEventDto.getDTimezone());
        pcRetargetingEntity.setOsVersion(zlEventDto.getDeviceSystem());
        pcRetargetingEntity.setDeviceType(zlEventDto.getDeviceModel());
        pcRetargetingEntity.setIp(zlEventDto.getClientIp());
        pcRetargetingEntity.setCountry(IpUtil.getCountryCodeByIp(zlEventDto.getClientIp()));
        pcRetargetingEntity.setUa(zlEventDto.getUa());
        pcRetargetingEntity.setAppKey(zlEventDto.getAdAppid());
        pcRetargetingEntity.setAttributionDeviceInfo(DeviceInfoEnum.CLIDMD5.getField());
        pcRetargetingEntity.setAttributionType(attributionType.getCode());
        pcRetargetingEntity.setBiChannel(Util.getBiChannel(zlEventDto.getPlatform(), zlEventDto.getChannel(), zlEventDto.getSubChan()));
        pcRetargetingEntity.setReAttributionUpload(Boolean.FALSE);
        pcRetargetingEntity.setReAttributionLostSeconds(retargetingSeconds);
        // The attribution lock prefix, not the retargeting one, so PC retargeting and PC
        // attribution of one device exclude each other.
        String attributionLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_LOCK,
                zlEventDto.getProjectId(), zlEventDto.getAdAppid(), zlEventDto.getDeviceId());
        String attributionLockValue = Util.generateUUIDWithoutHyphen();
        Boolean lockSuccess = cacheManager.tryGetDistributedLock(attributionLockKey, attributionLockValue);
        if (!lockSuccess) {
            return null;
        }

        try {
            PcClickEntity pcClickEntity = null;
            boolean hasClickEvent = Boolean.FALSE;
            if (StringUtils.hasText(zlEventDto.getPcAdid())) {
                Query pcClickQuery = new Query(Criteria.where("clidMd5").is(zlEventDto.getPcAdid())
                        .and("clickTs").lt(Integer.valueOf(zlEventDto.getEventTime())));
                pcClickEntity = dynamicMongoTemplate.findOne(zlEventDto.getProjectId(), pcClickQuery, PcClickEntity.class, MongoTableEnum.PC_CLICK.getName());
                //获取有效地点击事件
                hasClickEvent = pcClickEntity != null && validClick(zlEventDto.getProjectId(), zlEventDto.getAdAppid(),
                        pcClickEntity.getMedia(), pcClickEntity.getClickTs(), Integer.parseInt(zlEventDto.getEventTime()));
            }

            if (!hasClickEvent) {
                //自然量
                pcRetargetingEntity.setMedia(MediaEnum.ORGANIC.getCode());
                pcRetargetingEntity.setMediaName(MediaEnum.ORGANIC.getCode());
                // For organic traffic the tracker is derived from this event's organic media name.
                pcRetargetingEntity.setTracker(getOrganicTrackerMd5(pcRetargetingEntity.getMediaName()));
            } else {
                //渠道信息取点击信息
                pcRetargetingEntity.setMedia(pcClickEntity.getMedia());
                pcRetargetingEntity.setMediaName(pcClickEntity.getMediaName());
                pcRetargetingEntity.setClickTime(pcClickEntity.getClickTime());
                pcRetargetingEntity.setClickTs(pcClickEntity.getClickTs());
                pcRetargetingEntity.setClickId(pcClickEntity.getClickId());
                pcRetargetingEntity.setPromotionUrl(pcClickEntity.getPromotionUrl());
                pcRetargetingEntity.setExtra(pcClickEntity.getExtra());
                if (pcClickEntity.getClickLogId() != null) {
                    pcRetargetingEntity.setClickLogId(pcClickEntity.getClickLogId().toString());
                } else if (pcClickEntity.getLogId() != null) {
                    pcRetargetingEntity.setClickLogId(pcClickEntity.getLogId().toString());
                }
                //trackId和相关字段信息
                pcRetargetingEntity.setAttributionDeviceInfo(DeviceInfoEnum.CLIDMD5.getField());
                // A provisional tracker from the media name with empty ids.
                pcRetargetingEntity.setTracker(getPcMediaTrackerMd5(pcRetargetingEntity.getMediaName(), "", "", ""));
                if (pcClickEntity.getTrack_id() != null) {
                    TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(pcClickEntity.getTrack_id());
                    if (trackInfo != null) {
                        if (pcClickEntity.getTs() != null) {
                            pcRetargetingEntity.setClickTime(DateUtil.zoneFormat(pcClickEntity.getTs().intValue(),
                                    Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
                            pcRetargetingEntity.setClickTs(pcClickEntity.getTs());
                        }
                        pcRetargetingEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
                        pcRetargetingEntity.setNetworkname(pcClickEntity.getNetworkname());
                        pcRetargetingEntity.setAccount_id(pcClickEntity.getAccount_id());
                        // The tracker here is built from the media name with the click's ids,
                        // whereas pcAttribution builds it from the network name.
                        pcRetargetingEntity.setTracker(getPcMediaTrackerMd5(
                                pcRetargetingEntity.getMediaName(),
                                pcClickEntity.getCampaign_id(),
                                pcClickEntity.getAdgroup_id(),
                                pcClickEntity.getCreative_id()));
                        pcRetargetingEntity.setTrackername(pcClickEntity.getTrack_name() +
                                ":" + pcClickEntity.getTrack_id());
                        pcRetargetingEntity.setCampaign_id(pcClickEntity.getCampaign_id());
                        pcRetargetingEntity.setAdgroup_id(pcClickEntity.getAdgroup_id());
                        pcRetargetingEntity.setCreative_id(pcClickEntity.getCreative_id());
                        pcRetargetingEntity.setCallback(pcClickEntity.getCallback());
                        pcRetargetingEntity.setTrack_id(pcClickEntity.getTrack_id().toString());
                        pcRetargetingEntity.setTrack_name(pcClickEntity.getTrack_name());
                    }
                }
            }
            log.info("[pcRetargeting] pc retargeting success,projectId={},deviceId={},retargetingInfo={},attributionInfo={}",
                    zlEventDto.getProjectId(),
                    zlEventDto.getDeviceId(),
                    pcRetargetingEntity,
                    pcAttributionEntity);
            // Returns are logged only; earlier PC records stay untouched.
            biLogManager.writeBiLogAdretargeting(pcRetargetingEntity, zlEventDto);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cacheManager.releaseDistributedLock(attributionLockKey, attributionLockValue);
        }
        return pcRetargetingEntity;
    }

    /**
     * 将归因结果按照各个设备标识缓存到redis中，以便于归因点击设备信息和激活设备信息交叉匹配
     *
     * @param attributionEntity 归因结果
     * @param expireTimeMillis  过期时间
     */
    public void cacheAttributionDeviceInfo(String projectId, AttributionEntity attributionEntity, Long expireTimeMillis) {
        String attributionId = attributionEntity.getId();
        // Collects every key for one batch write so all keys share the same expiry.
        Map<String, String> deviceId2Attribution = new HashMap<>();
        // Only the identifiers of the record's own platform are indexed; other platforms get only
        // the deviceId key and the id key.
        if (PlatformEnum.ANDROID.getCode().equals(attributionEntity.getPlatform())) {
            if (StringUtils.hasText(attributionEntity.getImei())) {
                String imeiRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION,
                        projectId, attributionEntity.getAppKey(), attributionEntity.getImei());
                deviceId2Attribution.put(imeiRedisKey, attributionId);
            }
            if (StringUtils.hasText(attributionEntity.getOaid())
                    && !"00000000-0000-0000-0000-000000000000".equals(attributionEntity.getOaid())) {
                String oaidRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION,
                        projectId, attributionEntity.getAppKey(), attributionEntity.getOaid());
                deviceId2Attribution.put(oaidRedisKey, attributionId);
            }
            if (StringUtils.hasText(attributionEntity.getAndroidid())
                    && !"0000000000000000".equals(attributionEntity.getAndroidid())) {
                String androidIdRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION,
                        projectId, attributionEntity.getAppKey(), attributionEntity.getAndroidid());
                deviceId2Attribution.put(androidIdRedisKey, attributionId);
            }
        } else if (PlatformEnum.IOS.getCode().equals(attributionEntity.getPlatform())) {
            if (StringUtils.hasText(attributionEntity.getIdfa())
                    && !"00000000-0000-0000-0000-000000000000".equals(attributionEntity.getIdfa())) {
                String idfaRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION,
                        projectId, attributionEntity.getAppKey(), attributionEntity.getIdfa());
                deviceId2Attribution.put(idfaRedisKey, attributionId);
            }
            if (StringUtils.hasText(attributionEntity.getCaid1())) {
                String caid1RedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION,
                        projectId, attributionEntity.getAppKey(), attributionEntity.getCaid1());
                deviceId2Attribution.put(caid1RedisKey, attributionId);
            }
            if (StringUtils.hasText(attributionEntity.getCaid2())) {
                String caid2RedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION,
                        projectId, attributionEntity.getAppKey(), attributionEntity.getCaid2());
                deviceId2Attribution.put(caid2RedisKey, attributionId);
            }
        } else if (PlatformEnum.HARMONY.getCode().equals(attributionEntity.getPlatform())) {
            if (StringUtils.hasText(attributionEntity.getOaid())
                    && !"00000000-0000-0000-0000-000000000000".equals(attributionEntity.getOaid())) {
                String oaidRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION,
                        projectId, attributionEntity.getAppKey(), attributionEntity.getOaid());
                deviceId2Attribution.put(oaidRedisKey, attributionId);
            }
        }
        String deviceIdRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION,
                projectId, attributionEntity.getAppKey(), attributionEntity.getDeviceId());
        // The deviceId key is always written, and attribution and unionChannelAttribution read it
        // in their double check.
        deviceId2Attribution.put(deviceIdRedisKey, attributionId);
        String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_ID,
                projectId, attributionEntity.getAppKey(), attributionId);
        AttributionCacheEntity attributionCache = new AttributionCacheEntity();
        BeanCopierUtil.copyProperties(attributionEntity, attributionCache);
        // The id key holds an AttributionCacheEntity copy, which getAttributionInfo and the double
        // checks read back as an AttributionEntity.
        deviceId2Attribution.put(attributionRedisKey, JsonUtil.objectToJson(attributionCache));
        // When two records share an identifier, the most recently cached record owns that
        // identifier's key.
        cacheManager.batchSetString(deviceId2Attribution, cacheManager.getRandomExpireTime(expireTimeMillis, TimeUnit.DAYS),
                TimeUnit.MILLISECONDS);
    }


    /**
     * 归因结果修改
     */
    public void updateAttributionInfo(String projectId,AttributionEntity attributionEntity, Long cacheExpireTime) {
        // Rewrites only the id key; identifier keys keep their old targets and expiry times.
        String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_ID,
                projectId, attributionEntity.getAppKey(), attributionEntity.getId());
        AttributionCacheEntity attributionCache = new AttributionCacheEntity();
        BeanCopierUtil.copyProperties(attributionEntity, attributionCache);
        cacheManager.setString(attributionRedisKey, cacheManager.getRandomExpireTime(cacheExpireTime, TimeUnit.DAYS),
                JsonUtil.objectToJson(attributionCache));
    }

    public void updateAttributionInfo(String projectId, PcAttributionEntity pcAttributionEntity, Long cacheExpireTime) {
        // For PC the deviceId key holds the full record, so rewriting it is enough.
        String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId,
                pcAttributionEntity.getAppKey(), pcAttributionEntity.getDeviceId());
        cacheManager.setString(attributionRedisKey, cacheManager.getRandomExpireTime(cacheExpireTime, TimeUnit.DAYS),
                JsonUtil.objectToJson(pcAttributionEntity));
    }


    /**
     * 根据设备标识和安装时间获取对应的click
     *
     * @param projectId        项目id
     * @param platform         平台
     * @param deviceInfo       设备标识类型
     * @param deviceInfoId     设备标识id
     * @param installTimestamp 安装时间戳
     * @return 最近一次点击事件
     */
    public ClickEntity getClickByDeviceInfo(String projectId, Integer platform, DeviceInfoEnum deviceInfo,
                                            String deviceInfoId, Integer installTimestamp, MongoTableEnum mongoTable) {
        // Plain lookup without the search-track restriction.
        return getClickByDeviceInfo(projectId, platform, deviceInfo, deviceInfoId, installTimestamp, mongoTable, Boolean.FALSE);
    }

    /**
     * 根据设备标识和安装时间获取对应的click
     *
     * @param projectId        项目id
     * @param platform         平台
     * @param deviceInfo       设备标识类型
     * @param deviceInfoId     设备标识id
     * @param installTimestamp 安装时间戳
     * @param isSearch         是否为搜索归因
     * @return 最近一次点击事件
     */
    public ClickEntity getClickByDeviceInfo(String projectId, Integer platform, DeviceInfoEnum deviceInfo,
                                            String deviceInfoId, Integer installTimestamp, MongoTableEnum mongoTable, Boolean isSearch) {
        List<String> deviceInfoIdList;

        // Each identifier is expanded into the list of stored forms to match; IP plus user agent
        // is used as given.
        switch (deviceInfo) {
            case IDFA:
                deviceInfoIdList = DeviceInfoUtil.idfaCacheKeyTransformer(deviceInfoId);
                break;
            case CAID1:
                deviceInfoIdList = DeviceInfoUtil.caid1CacheKeyTransformer(deviceInfoId);
                break;
            case CAID2:
                deviceInfoIdList = DeviceInfoUtil.caid2CacheKeyTransformer(deviceInfoId);
                break;
            case IMEI:
                deviceInfoIdList = DeviceInfoUtil.imeiCacheKeyTransformer(deviceInfoId);
                break;
            case OAID:
                deviceInfoIdList = DeviceInfoUtil.oaidCacheKeyTransformer(deviceInfoId);
                break;
            case ANDROIDID:
                deviceInfoIdList = DeviceInfoUtil.androidIdCacheKeyTransformer(deviceInfoId);
                break;
            case IPUA:
                deviceInfoIdList = new ArrayList<>();
                deviceInfoIdList.add(deviceInfoId);
                break;
            default:
                // Other identifier types such as ASA or CPA markers have no click field, so they
                // log an error and return null.
                log.error("[getClickByDeviceInfo] unknown device info,projectId={},platform={},deviceInfo={},deviceInfoId={},installTimestamp={}",
                        projectId, platform, deviceInfo.getField(), deviceInfoId, installTimestamp);
                return null;
        }
        Sort clickTimestampSort = Sort.by(Sort.Direction.DESC, "ts");
        Query clickQuery;
        // One form uses equality, several use an in query; an empty list goes to the in branch and
        // matches nothing.
        if (deviceInfoIdList.size() == 1) {
            // Only clicks strictly before the install time, newest first, so findOne returns the
            // latest earlier click for the identifier.
            clickQuery = new Query(Criteria.where(deviceInfo.getField()).is(deviceInfoIdList.get(0))
                    .and("ts").lt(installTimestamp)).with(clickTimestampSort);
        } else {
            clickQuery = new Query(Criteria.where(deviceInfo.getField()).in(deviceInfoIdList)
                    .and("ts").lt(installTimestamp)).with(clickTimestampSort);
        }
        // isSearch is unboxed and must not be null; when true only search-type tracks match.
        if (isSearch) {
            clickQuery.addCriteria(Criteria.where("track_type").is(TrackType.SEARCH.getValue()));
        }
        return dynamicMongoTemplate.findOne(projectId, clickQuery, ClickEntity.class, mongoTable.getName());
    }

    /**
     * 根据设备标识和安装时间获取联运渠道对应的click
     *
     * @param projectId        项目id
     * @param deviceInfo       设备标识类型
     * @param deviceInfoId     设备标识id
     * @param installTimestamp 安装时间戳
     * @return 最近一次点击事件
     */
    public ClickEntity getUnionChanelClickByDeviceInfo(String projectId, DeviceInfoEnum deviceInfo,
                                                       String deviceInfoId, Integer installTimestamp,
                                                       MongoTableEnum mongoTable, String clickMedia) {
        List<String> deviceInfoIdList;

        // Only Android identifiers and IP plus user agent are supported for union-channel clicks.
        switch (deviceInfo) {
            case IMEI:
                deviceInfoIdList = DeviceInfoUtil.imeiCacheKeyTransformer(deviceInfoId);
                break;
            case OAID:
                deviceInfoIdList = DeviceInfoUtil.oaidCacheKeyTransformer(deviceInfoId);
                break;
            case ANDROIDID:
                deviceInfoIdList = DeviceInfoUtil.androidIdCacheKeyTransformer(deviceInfoId);
                break;
            case IPUA:
                deviceInfoIdList = new ArrayList<>();
                deviceInfoIdList.add(deviceInfoId);
                break;
            default:
                log.error("[getClickByDeviceInfo] unknown device info,projectId={},deviceInfo={},deviceInfoId={},installTimestamp={}",
                        projectId, deviceInfo.getField(), deviceInfoId, installTimestamp);
                return null;
        }
        Sort clickTimestampSort = Sort.by(Sort.Direction.DESC, "ts");
        Query clickQuery;
        if (deviceInfoIdList.size() == 1) {
            clickQuery = new Query(Criteria.where(deviceInfo.getField()).is(deviceInfoIdList.get(0))
                    .and("ts").lt(installTimestamp)).with(clickTimestampSort);
        } else {
            clickQuery = new Query(Criteria.where(deviceInfo.getField()).in(deviceInfoIdList)
                    .and("ts").lt(installTimestamp)).with(clickTimestampSort);
        }
        // The media filter replaces the search filter of getClickByDeviceInfo.
        if (StringUtils.hasText(clickMedia)) {
            clickQuery.addCriteria(Criteria.where("media").is(clickMedia));
        }
        return dynamicMongoTemplate.findOne(projectId, clickQuery, ClickEntity.class, mongoTable.getName());
    }


    /**
     * 更新归因表中单个字段
     */
    public void updateAttributionField(AttributionEntity attributionEntity, String fieldName, Object fieldValue) {
        String projectId = attributionEntity.getPid();
        // Records that are neither Android nor Harmony are updated in the iOS collection, whereas
        // updateAttributionInfo skips them.
        MongoTableEnum mongoTable = MongoTableEnum.IOS_ATTRIBUTION;
        if (PlatformEnum.ANDROID.getCode().equals(attributionEntity.getPlatform())) {
            mongoTable = MongoTableEnum.ANDROID_ATTRIBUTION;
        } else if (PlatformEnum.HARMONY.getCode().equals(attributionEntity.getPlatform())) {
            mongoTable = MongoTableEnum.HARMONY_ATTRIBUTION;
        }
        Query query = Query.query(Criteria.where("_id").is(attributionEntity.getId()));
        // Updates one field by _id in Mongo without loading the document.
        Update update = Update.update(fieldName, fieldValue);

        dynamicMongoTemplate.updateFirst(projectId, query, update, mongoTable.getName());
        // The cache is rewritten from attributionEntity as passed; fieldValue is not applied to it
        // here, so the cached copy shows the new value only if the caller already set it.
        updateAttributionInfo(projectId, attributionEntity, 604800000L);

    }

    /**
     * 批量更新归因表中的字段
     *
     * @param attributionEntity 归因实体
     * @param updateFields      需要更新的字段Map，key为字段名，value为字段值
     */
    public void updateAttributionFields(AttributionEntity attributionEntity, Map<String, Object> updateFields) {
        // A null or empty map writes neither Mongo nor the cache.
        if (updateFields == null || updateFields.isEmpty()) {
            return;
        }
        String projectId = attributionEntity.getPid();
        MongoTableEnum mongoTable = MongoTableEnum.IOS_ATTRIBUTION;
        if (PlatformEnum.ANDROID.getCode().equals(attributionEntity.getPlatform())) {
            mongoTable = MongoTableEnum.ANDROID_ATTRIBUTION;
        } else if (PlatformEnum.HARMONY.getCode().equals(attributionEntity.getPlatform())) {
            mongoTable = MongoTableEnum.HARMONY_ATTRIBUTION;
        }

        Query query = Query.query(Criteria.where("_id").is(attributionEntity.getId()));
        Update update = new Update();

        // 将所有字段添加到Update对象中
        for (Map.Entry<String, Object> entry : updateFields.entrySet()) {
            update.set(entry.getKey(), entry.getValue());
        }

        dynamicMongoTemplate.updateFirst(projectId, query, update, mongoTable.getName());
        // As with updateAttributionField, the cached copy is the entity as passed, not the merged
        // document.
        updateAttributionInfo(projectId, attributionEntity, 604800000L);
    }

    /**
     * 批量更新PC归因表中的字段
     *
     * @param pcAttributionEntity PC归因实体
     * @param updateFields        需要更新的字段Map，key为字段名，value为字段值
     */
    public void updateAttributionFields(PcAttributionEntity pcAttributionEntity, Map<String, Object> updateFields) {
        // A null or empty map leaves both Mongo and the cache untouched.
        if (updateFields == null || updateFields.isEmpty()) {
            return;
        }
        String projectId = pcAttributionEntity.getProjectId();
        Query query = Query.query(Criteria.where("_id").is(pcAttributionEntity.getId()));
        Update update = new Update();

        // 将所有字段添加到Update对象中
        for (Map.Entry<String, Object> entry : updateFields.entrySet()) {
            update.set(entry.getKey(), entry.getValue());
        }

        dynamicMongoTemplate.updateFirst(projectId, query, update, MongoTableEnum.PC_ATTRIBUTION.getName());
        // Rewrites the PC deviceId cache key from the entity as passed.
        updateAttributionInfo(projectId, pcAttributionEntity, 604800000L);
    }

    /**
     * 创建用户归因信息
     */
    public void updateUserAttribution(AttributionEntity deviceAttributionEntity, DeviceactiveDTO steplogreportDTO) {
        String projectId = steplogreportDTO.getProjectId();
        String userId = steplogreportDTO.getUserId();

        // Reports without a user id create no user mapping.
        if (userId == null || userId.isEmpty()) {
            return;
        }

        boolean cacheAttribution = false;
        // 先从缓存读取
        String userAttributionRedisKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.ATTRIBUTION_USER, projectId, userId);
        // The user key maps a user id to the id of the device attribution the user last came in
        // through.
        String userAttributionInfo = cacheManager.getString(userAttributionRedisKey);
        UserAttributionEntity userAttributionEntity;
        if (StringUtils.hasText(userAttributionInfo)) {
            userAttributionEntity = JsonUtil.jsonToObject(userAttributionInfo, UserAttributionEntity.class);

        } else {
            cacheAttribution = true;
            Query mongoQuery = new Query(Criteria.where("userid").is(userId));
            userAttributionEntity = dynamicMongoTemplate.findOne(projectId, mongoQuery, UserAttributionEntity.class, MongoTableEnum.USER_ATTRIBUTION.getName());
        }

        if (userAttributionEntity != null) {
            // An existing mapping is rewritten only when it points at another device attribution;
            // an unchanged mapping is not saved again.
            if (!deviceAttributionEntity.getId().equals(userAttributionEntity.getDeviceAttributionId())) {
                cacheAttribution = true;
                userAttributionEntity.setUserid(userId);
                userAttributionEntity.setDeviceAttributionId(deviceAttributionEntity.getId());
                dynamicMongoTemplate.save(projectId, userAttributionEntity, MongoTableEnum.USER_ATTRIBUTION.getName());
            }
        } else {
            // First time this user is seen in the project: a new mapping is saved.
            userAttributionEntity = new UserAttributionEntity();
            userAttributionEntity.setUserid(userId);
            userAttributionEntity.setDeviceAttributionId(deviceAttributionEntity.getId());
            dynamicMongoTemplate.save(projectId, userAttributionEntity, MongoTableEnum.USER_ATTRIBUTION.getName());
        }

        // The user key is written after any Mongo read or change, so an unchanged mapping found in
        // the cache is not rewritten.
        if (cacheAttribution) {
            cacheManager.setString(userAttributionRedisKey, cacheManager.getRandomExpireTime(604800000L, TimeUnit.DAYS), JsonUtil.objectToJson(userAttributionEntity));
        }
    }

    /**
     * 根据用户id查询归因信息
     */
    public AttributionEntity getUserAttributionByDeviceId(DeviceactiveDTO deviceactiveDTO) {
        String projectId = deviceactiveDTO.getProjectId();
        String userId = deviceactiveDTO.getUserId();

        // Without a user id there is no user mapping to follow.
        if (userId == null || userId.isEmpty()) {
            return null;
        }

        boolean cacheAttribution = false;
        // 先从缓存读取
        String userAttributionRedisKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.ATTRIBUTION_USER, projectId, userId);
        String userAttributionInfo = cacheManager.getString(userAttributionRedisKey);
        UserAttributionEntity userAttributionEntity;
        if (StringUtils.hasText(userAttributionInfo)) {
            userAttributionEntity = JsonUtil.jsonToObject(userAttributionInfo, UserAttributionEntity.class);
        } else {
            cacheAttribution = true;
            Query mongoQuery = new Query(Criteria.where("userid").is(userId));
            userAttributionEntity = dynamicMongoTemplate.findOne(projectId, mongoQuery, UserAttributionEntity.class, MongoTableEnum.USER_ATTRIBUTION.getName());
        }

        if (userAttributionEntity == null) {
            return null;
        }

        // Follows the user's mapping to the device attribution, first via the id cache key for
        // this report's appKey.
        String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_ID, projectId, deviceactiveDTO.getAppKey(), userAttributionEntity.getDeviceAttributionId());
        String attributionInfo = cacheManager.getString(attributionRedisKey);
        AttributionEntity attributionEntity;
        if (StringUtils.hasText(attributionInfo)) {
            attributionEntity = JsonUtil.jsonToObject(attributionInfo, AttributionEntity.class);
        } else {
            cacheAttribution = true;
            // The collection is chosen from this report's platform, which assumes the linked
            // record belongs to the same platform.
            MongoTableEnum mongoTable = MongoTableEnum.ANDROID_ATTRIBUTION;
            if (PlatformEnum.IOS.getCode().toString().equals(deviceactiveDTO.getPlatform())) {
                mongoTable = MongoTableEnum.IOS_ATTRIBUTION;
            } else if (PlatformEnum.HARMONY.getCode().toString().equals(deviceactiveDTO.getPlatform())) {
                mongoTable = MongoTableEnum.HARMONY_ATTRIBUTION;
            }
            attributionEntity = dynamicMongoTemplate.findById(projectId, userAttributionEntity.getDeviceAttributionId(), AttributionEntity.class, mongoTable.getName());
        }

        // A Mongo read of either the mapping or the record caches the device record; the user key
        // itself is not written here.
        if (cacheAttribution && attributionEntity != null) {
            cacheAttributionDeviceInfo(projectId, attributionEntity, 604800000L);
        }
        return attributionEntity;
    }

    /**
     * 获取Pc端媒体渠道md5
     */

    public String getPcMediaTrackerMd5(String networkName, String campaignId, String adGroupId, String creativeId) {
        // Null ids become empty text but a null network name becomes "null": ("net", null, "g",
        // "") hashes "net--g-".
        String tracker = networkName + "-" + Optional.ofNullable(campaignId).orElse("") + "-" + Optional.ofNullable(adGroupId).orElse("") + "-" + Optional.ofNullable(creativeId).orElse("");
        return Util.md5(tracker);
    }

    /**
     * 获取自然量pc tracker
     */
    public String getOrganicTrackerMd5(String code) {
        // The code followed by three hyphens, so every organic result with the same code shares
        // one tracker.
        String tracker = code + "-" + "-" + "-";
        return Util.md5(tracker);
    }

    /**
     * 处理移动端渠道id
     */
    public String getTrackerMd5ByIds(String networkName, String campaignId, String adgroupId, String creativeId) {
        // Plain concatenation, so null parts appear as "null": ("n", "1", null, "3") hashes
        // "n-1-null-3".
        String tracker = networkName + "-" + campaignId + "-" + adgroupId + "-" + creativeId;
        return Util.md5(tracker);
    }

    /**
     * 处理移动端渠道名
     */
    public String getMobileMediaTrackerMd5(Long trackId, String networkName, String campaignId, String campaignName, String adgroupId, String adgroupName, String creativeId, String creativeName) {
        // 特殊渠道处理，特殊处理为：无论名字ID是否为空都以ID为准
        SpecialTrackMedia specialTrackMedia = SpecialTrackMedia.fromValue(networkName);
        // Listed special media always hash network, track id and all three ids, even when the ids
        // are empty.
        if (specialTrackMedia != null) {
            String tracker = networkName + "-" + trackId + "-" + campaignId + "-" + adgroupId + "-" + creativeId;
            return Util.md5(tracker);
        }

        String tracker;
        // Any id with text makes ids win; names are used only when all three ids are empty, e.g.
        // names ("c", null, null) give "net-c-null-null".
        if (StringUtils.hasText(campaignId) || StringUtils.hasText(adgroupId) || StringUtils.hasText(creativeId)) {
            tracker = networkName + "-" + campaignId + "-" + adgroupId + "-" + creativeId;

        } else {
            if (StringUtils.hasText(campaignName) || StringUtils.hasText(adgroupName) || StringUtils.hasText(creativeName)) {
                tracker = networkName + "-" + campaignName + "-" + adgroupName + "-" + creativeName;
            } else {
                // Neither ids nor names: the network and track id with two empty slots, e.g.
                // "net-42--".
                tracker = networkName + "-" + trackId + "-" + "-";
            }
        }
        return Util.md5(tracker);
    }

    /**
     * 以asa归因结果为准
     *
     * @param attributionEntity  当前归因实体
     * @param attributionType    归因类型
     * @param deviceactiveDTO    设备激活数据
     * @param lastAttributionTs  上次归因时间
     * @return 最终归因实体
     */
    public AttributionEntity compareAsaAttributionResult(AttributionEntity attributionEntity,
                                                         AttributionTypeEnum attributionType,
                                                         DeviceactiveDTO deviceactiveDTO,
                                                         Integer lastAttributionTs) {
        AsaIntegrationInfo asaIntegrationInfo = projectAsaIntegrationMap.get(deviceactiveDTO.getProjectId());

        // Checked again here so the method can be called without enableAsaIntegration.
        if (asaIntegrationInfo == null || !asaIntegrationInfo.getAsaIntegration()) {
            return attributionEntity;
        }

        // For re-attribution and retargeting, ASA is asked only if an earlier reinstall lies
        // between lastAttributionTs and receive time minus the reinstall window, e.g. receive
        // 2000000 and window 86400 give an upper bound of 1913600.
        if (AttributionTypeEnum.RE_ATTRIBUTION.equals(attributionType) || AttributionTypeEnum.RETARGETING.equals(attributionType)) {
            int lastReinstallMax = Integer.parseInt(deviceactiveDTO.getReceiveTime()) - asaIntegrationInfo.getAsaIntegrationReInstallWindow();
            ReinstallEntity reinstallEntity = getReinstallInfo(deviceactiveDTO.getProjectId(),
                    deviceactiveDTO.getDeviceId(),
                    deviceactiveDTO.getIdfa(),
                    deviceactiveDTO.getCaid1(),
                    deviceactiveDTO.getCaid2(),
                    lastAttributionTs, lastReinstallMax);
            if (reinstallEntity == null) {
                return attributionEntity;
            }
        }

        boolean needRetry = Boolean.TRUE;
        // The do-while makes one request when retryTimes is 0 or 1 and up to retryTimes requests
        // otherwise; attempts run back to back with no pause.
        int retryTimes = asaIntegrationInfo.getRetryTimes();

        AsaAttributionResponse asaAttributionResponse = null;

        do {
            try {
                // The ASA token is posted as the request body.
                String response = HttpUtil.postText(asaIntegrationInfo.getAttributionGetUrl(),
                        deviceactiveDTO.getAsatoken(), null);
                asaAttributionResponse = JsonUtil.jsonToObject(response, AsaAttributionResponse.class);
                if (null == asaAttributionResponse || null == asaAttributionResponse.getAttribution()) {
                    // continue in a do-while jumps to the loop condition, so an empty answer uses
                    // up one attempt.
                    continue;
                }
                needRetry = Boolean.FALSE;
            } catch (Exception e) {
                log.error("[compareAsaAttributionResult] get asa attribution exception,attribution={},deviceactive={}",
                        attributionEntity, deviceactiveDTO, e);
            }
        } while (needRetry && (--retryTimes > 0));

        // The response kept is the last one parsed, so an empty final answer after an earlier good
        // one still counts as failure.
        if (null != asaAttributionResponse && null != asaAttributionResponse.getAttribution()) {
            log.info("[compareAsaAttributionResult] get asa attribution success,asaAttribution={},attribution={}",
                    asaAttributionResponse, attributionEntity);
            // Only a positive click claim can replace the current result.
            if (Boolean.TRUE.equals(asaAttributionResponse.getAttribution()) &&
                    AsaClaimType.CLICK.getValue().equals(asaAttributionResponse.getClaimType())) {

                try {
                    int eventTimestamp = Integer.parseInt(deviceactiveDTO.getReceiveTime());
                    int asaClickTs;
                    // 优先使用返回的时间，没有返回时间时使用窗口进行计算
                    if (StringUtils.hasText(asaAttributionResponse.getClickDate())) {
                        // Click dates are parsed as UTC.
                        asaClickTs = (int) (DateUtil.parseDateTimeToTimestampMillis(
                                asaAttributionResponse.getClickDate(), DateUtil.DTF_DATETIME_UTC, ZoneOffset.UTC) / 1000);
                    } else {
                        // Without a click date the click is assumed to be a full click window
                        // before the event.
                        asaClickTs = eventTimestamp - asaIntegrationInfo.getAsaIntegrationClickWindow();
                    }

                    // ASA wins over organic results and over clicks older than its own; a
                    // non-organic result without clickTs throws during unboxing, which the catch
                    // logs, leaving the entity unchanged.
                    if (MediaEnum.ORGANIC.getCode().equals(attributionEntity.getMedia()) ||
                            attributionEntity.getClickTs() < asaClickTs) {
                        String campaignId = "";
                        if (asaAttributionResponse.getCampaignId() != null) {
                            campaignId = asaAttributionResponse.getCampaignId().toString();
                        }
                        String adGroupId = "";
                        if (asaAttributionResponse.getAdGroupId() != null) {
                            adGroupId = asaAttributionResponse.getAdGroupId().toString();
                        }
                        String keywordId = "";
                        if (asaAttributionResponse.getKeywordId() != null) {
                            keywordId = asaAttributionResponse.getKeywordId().toString();
                        }

                        String accountId = "";
                        if (asaAttributionResponse.getOrgId() != null) {
                            accountId = asaAttributionResponse.getOrgId().toString();
                        }

                        attributionEntity.setClickTime(DateUtil.zoneFormat(asaClickTs, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
                        attributionEntity.setClickTs(asaClickTs);
                        attributionEntity.setMedia(MediaEnum.ASA.getCode());
                        attributionEntity.setMediaCategory(MediaCategory.PRECISION_MARKETING.getValue());
                        attributionEntity.setNetworkname(MediaEnum.ASA.getDesc());
                        attributionEntity.setAccount_id(accountId);
                        attributionEntity.setCampaign_id(campaignId);
                        attributionEntity.setCampaign_name("");
                        attributionEntity.setAdgroup_id(adGroupId);
                        attributionEntity.setAdgroup_name("");
                        attributionEntity.setCreative_id(keywordId);
                        attributionEntity.setCreative_name("");
                        // The ASA keyword id fills the creative slot of the tracker and of
                        // creative_id.
                        attributionEntity.setTracker(getTrackerMd5ByIds(MediaEnum.ASA.getDesc(), campaignId, adGroupId, keywordId));
                        attributionEntity.setTrackername("");
                        attributionEntity.setCallback("");
                        attributionEntity.setCallbackParam("");
                        attributionEntity.setCsite("");
                        attributionEntity.setRequest_id("");
                        attributionEntity.setMid1("");
                        attributionEntity.setMid2("");
                        attributionEntity.setMid3("");
                        attributionEntity.setMid4("");
                        attributionEntity.setMid5("");
                        attributionEntity.setMid6("");
                        // Click-specific fields are blanked, including track_id, so an ASA result
                        // never passes retargeting's track check.
                        attributionEntity.setTrack_id("");
                        attributionEntity.setTrack_name("");
                        attributionEntity.setAttributionDeviceInfo(DeviceInfoEnum.ASATOKEN.getField());
                        attributionEntity.setPhoto_id("");
                        attributionEntity.setElement_info("");
                        attributionEntity.setClick_id("");
                        attributionEntity.setCreative_components_info("");

                        attributionEntity.setOrgId(accountId);
                        attributionEntity.setKeywordId(keywordId);
                        attributionEntity.setConversionType(asaAttributionResponse.getConversionType());
                    }
                } catch (Exception e) {
                    log.error("[compareAsaAttributionResult] compare asa attribution exception,asaAttribution={},attribution={}",
                            asaAttributionResponse, attributionEntity, e);
                }
            }
        } else {
            log.error("[compareAsaAttributionResult] get asa attribution failed,attribution={},deviceactive={}",
                    attributionEntity, deviceactiveDTO);
        }

        return attributionEntity;
    }

    /**
     * @param attributionEntity 归因结果
     * @param logIdfv           激活log设备的idfv
     * @param updateAttribution 是否用头条归因更新归因结果
     */
    public AttributionEntity compareAttributionResult(AttributionEntity attributionEntity, String logIdfv, Boolean updateAttribution) {
        // Projects without toutiao settings skip the comparison entirely.
        ToutiaoAttributionGetConfig toutiaoAttributionGetConfig = toutiaoAttributionConfigMap.get(attributionEntity.getPid());
        if (toutiaoAttributionGetConfig == null) {
            return attributionEntity;
        }

        boolean needRetry = Boolean.TRUE;
        int retryTimes = toutiaoAttributionGetConfig.getRetryTimes();
        ToutiaoAttributionResponse toutiaoAttributionResponse = null;
        ToutiaoAttributionRequest attributionRequest = new ToutiaoAttributionRequest();
        // Always asks for the iOS platform; the stored idfv is preferred over the one in the
        // report.
        attributionRequest.setPlatform("ios").setPackageName(toutiaoAttributionGetConfig.getPackageName());
        if (StringUtils.hasText(attributionEntity.getIdfv())) {
            attributionRequest.setIdfv(attributionEntity.getIdfv());
        } else {
            attributionRequest.setIdfv(logIdfv);
        }
        String requestBody = JsonUtil.objectToJson(attributionRequest);

        // 查询头条归因,按返回码决定是否重试
        do {
            // 调用头条归因接口,获取归因信息
            try {
                String response = HttpUtil.postJson(toutiaoAttributionGetConfig.getUrl(), requestBody, null);
                toutiaoAttributionResponse = JsonUtil.jsonToObject(response, ToutiaoAttributionResponse.class);
                if (toutiaoAttributionResponse != null) {
                    // Codes not listed in ToutiaoAttributionCode use up an attempt without
                    // pausing.
                    ToutiaoAttributionCode attributionCode = ToutiaoAttributionCode.fromValue(toutiaoAttributionResponse.getCode());
                    if (attributionCode == null) {
                        log.error("[compareAttributionResult] unknown toutiao attribution response code,code={},msg={},url={},params={},attribution={}",
                                toutiaoAttributionResponse.getCode(), toutiaoAttributionResponse.getMessage(), toutiaoAttributionGetConfig.getUrl(), requestBody, attributionEntity);
                        continue;
                    }
                    switch (attributionCode) {
                        case SUCCESS:
                            needRetry = Boolean.FALSE;
                            // 接口返回归因成功,又有数据,直接返回
                            log.info("[compareAttributionResult] get toutiao attribution success,toutiaoAttribution={},attribution={}", toutiaoAttributionResponse, attributionEntity);
                            break;
                        case PARAM_ERROR:
                        case ATTRIBUTION_WINDOW_PASSED:
                            // 重试也没用,直接返回
                            needRetry = Boolean.FALSE;
                            break;
                        case ATTRIBUTION_FAILED:
                        case WAIT_FOR_ATTRIBUTION:
                            // These codes pause for the configured interval before the next
                            // attempt; an interrupt during the pause is caught below like any
                            // other exception and the loop goes on.
                            Thread.sleep(toutiaoAttributionGetConfig.getRetryIntervalMs());
                            break;
                        case SDK_EVENT_NOT_FOUND:
                            Thread.sleep(toutiaoAttributionGetConfig.getRetryIntervalMs());
                            break;
                    }
                }
            } catch (Exception e) {
                // A failed request keeps the previously parsed response, if any, for the checks
                // after the loop.
                log.error("[compareAttributionResult] get toutiao attribution exception,attribution={}", attributionEntity, e);
                continue;
            }
        } while (needRetry && --retryTimes > 0);

        if (toutiaoAttributionResponse == null) {
            log.error("[compareAttributionResult] get toutiao attribution response is null,url={},params={},attribution={}",
                    toutiaoAttributionGetConfig.getUrl(), requestBody, attributionEntity);
            return attributionEntity;
        }
        // Code 0 is the only accepted response; anything else leaves the result unchanged.
        if (toutiaoAttributionResponse.getCode() != 0) {
            log.warn("[compareAttributionResult] get toutiao attribution failed,code={},msg={},url={},params={},attribution={}",
                    toutiaoAttributionResponse.getCode(), toutiaoAttributionResponse.getMessage(), toutiaoAttributionGetConfig.getUrl(),
                    requestBody, attributionEntity);
            return attributionEntity;
        }

        // 归因对比,有些会对比,但是不会更新归因
        if (!updateAttribution) {
            return attributionEntity;
        }
        ToutiaoConvertSource convertSource = ToutiaoConvertSource.fromValue(toutiaoAttributionResponse.getConvertSource());
        // Unknown or OTHERS conversion sources never replace the current result.
        if (convertSource == null || ToutiaoConvertSource.OTHERS.equals(convertSource)) {
            return attributionEntity;
        }

        // 如果当前归因是自然量,则直接使用头条的归因,如果不是自然量,则要对比其时间,如果头条广告点击时间大于当前归因,则更换为头条的归因
        if (!MediaEnum.ORGANIC.getCode().equals(attributionEntity.getMedia())) {
            long mediaLastTouchTime = toutiaoAttributionResponse.getLastTouchTime();
            // Non-organic results are replaced only by a strictly later touch: current click 1000
            // with touch 1000 is kept, touch 1001 replaces it.
            if (attributionEntity.getClickTs().intValue() >= mediaLastTouchTime) {
                return attributionEntity;
            }
        }

        try {
            // The action track URL is preferred; the active track URL is the fallback, and neither
            // present means no change.
            String trackUrl = toutiaoAttributionResponse.getActionTrackUrl();
            if (!StringUtils.hasText(trackUrl)) {
                trackUrl = toutiaoAttributionResponse.getActiveTrackUrl();
            }
            if (!StringUtils.hasText(trackUrl)) {
                log.error("[compareAttributionResult] toutiao attribution track url is empty,toutiaoAttribution={},attribution={}", toutiaoAttributionResponse, attributionEntity);
                return attributionEntity;
            }
            Map<String, Object> trackParamMap = HttpUtil.getRequestParameter(trackUrl);
            // The track_id query parameter of that URL identifies the local track.
            Long trackId = Long.valueOf(trackParamMap.get("track_id").toString());
            TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(trackId);
            // Any exception while mapping is logged and the entity is returned with whatever
            // fields were already assigned, without the success flag.
            attributionEntity.setClickTime(DateUtil.zoneFormat(toutiaoAttributionResponse.getLastTouchTime().intValue(), Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            attributionEntity.setClickTs(toutiaoAttributionResponse.getLastTouchTime().intValue());
            attributionEntity.setMedia(trackInfo.getMediaPlatformCode());
            if (trackInfo != null) {
                attributionEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
            }
            attributionEntity.setNetworkname(trackInfo.getMediaPlatformName());
            attributionEntity.setAccount_id(toutiaoAttributionResponse.getAdvertiserId().toString());
            attributionEntity.setCampaign_id(toutiaoAttributionResponse.getProjectId().toString());
            if (StringUtils.hasText(toutiaoAttributionResponse.getProjectName())) {
                // Pipe and newline characters are removed from the stored campaign and adgroup
                // names.
                attributionEntity.setCampaign_name(toutiaoAttributionResponse.getProjectName().replaceAll("\\|", "").replaceAll("\n", ""));
            }
            attributionEntity.setAdgroup_id(toutiaoAttributionResponse.getPromotionId().toString());
            if (StringUtils.hasText(toutiaoAttributionResponse.getPromotionName())) {
                attributionEntity.setAdgroup_name(toutiaoAttributionResponse.getPromotionName().
                        replaceAll("\\|", "").replaceAll("\n", ""));
            }
            // 创意id默认取promotionId,mid3不为0时取mid3,否则mid1不为0时取mid1
            attributionEntity.setCreative_id(toutiaoAttributionResponse.getPromotionId().toString());
            attributionEntity.setCreative_name(attributionEntity.getAdgroup_name());
            if (!"0".equals(toutiaoAttributionResponse.getMid3().toString())) {
                attributionEntity.setCreative_id(toutiaoAttributionResponse.getMid3().toString());
            } else if (!"0".equals(toutiaoAttributionResponse.getMid1().toString())) {
                attributionEntity.setCreative_id(toutiaoAttributionResponse.getMid1().toString());
            }
            attributionEntity.setTracker(getMobileMediaTrackerMd5(trackInfo.getTrackId(), attributionEntity.getNetworkname(), attributionEntity.getCampaign_id(), attributionEntity.getCampaign_name(), attributionEntity.getAdgroup_id(), attributionEntity.getAdgroup_name(), attributionEntity.getCreative_id(), attributionEntity.getCreative_name()));
            attributionEntity.setTrackername(trackInfo.getTrackName() + ":" + trackInfo.getTrackId());
            attributionEntity.setCallback(toutiaoAttributionResponse.getCallbackUrl());
            attributionEntity.setCallbackParam(toutiaoAttributionResponse.getCallbackParam());
            attributionEntity.setCsite(toutiaoAttributionResponse.getCsite().toString());
            attributionEntity.setRequest_id(toutiaoAttributionResponse.getReqId());
            attributionEntity.setMid1(toutiaoAttributionResponse.getMid1().toString());
            attributionEntity.setMid2(toutiaoAttributionResponse.getMid2().toString());
            attributionEntity.setMid3(toutiaoAttributionResponse.getMid3().toString());
            attributionEntity.setMid4(toutiaoAttributionResponse.getMid4().toString());
            attributionEntity.setMid5(toutiaoAttributionResponse.getMid5().toString());
            attributionEntity.setMid6(toutiaoAttributionResponse.getMid6().toString());
            attributionEntity.setTrack_id(trackInfo.getTrackId().toString());
            attributionEntity.setTrack_name(trackInfo.getTrackName());
            attributionEntity.setAttributionDeviceInfo(DeviceInfoEnum.TOUTIAO.getField());
            attributionEntity.setPhoto_id("");
            attributionEntity.setElement_info("");
            attributionEntity.setClick_id("");
            attributionEntity.setCreative_components_info("");
            // 记录归因对比成功标识
            attributionEntity.setCompareAttributionSuccess(Boolean.TRUE);
        } catch (Exception e) {
            log.error("[compareAttributionResult] compare toutiao attribution exception,toutiaoAttribution={},attribution={}", toutiaoAttributionResponse, attributionEntity, e);
        }
        return attributionEntity;
    }

    /**
     * 归因对比
     * 用设备已有的归因结果覆盖原归因结果,已有归因是CPA渠道时改为自然量
     *
     * @param attributionEntity 原归因数据
     * @param deviceactiveDTO   归因激活消息
     */
    public AttributionEntity compareCpaAttributionResult(AttributionEntity attributionEntity, DeviceactiveDTO deviceactiveDTO) {
        // The earlier attribution is found through the report's user id; without one the CPA
        // result stands.
        AttributionEntity userAttributionEntity = getUserAttributionByDeviceId(deviceactiveDTO);
        if (userAttributionEntity == null) {
            return attributionEntity;
        }
        // 如果存在的归因还是CPA渠道,则需要把归因结果设置为自然量的
        if (MediaCategory.CPA.getValue().equals(userAttributionEntity.getMediaCategory())) {
            attributionEntity.setClickTime("");
            attributionEntity.setClickTs(null);
            attributionEntity.setMedia(MediaEnum.ORGANIC.getCode());
            attributionEntity.setMediaCategory("");
            attributionEntity.setNetworkname(MediaEnum.ORGANIC.getCode());
            attributionEntity.setAccount_id("");
            attributionEntity.setTracker(getOrganicTrackerMd5(MediaEnum.ORGANIC.getCode()));
            attributionEntity.setTrackername("");
            attributionEntity.setCampaign_id("");
            attributionEntity.setCampaign_name("");
            attributionEntity.setAdgroup_id("");
            attributionEntity.setAdgroup_name("");
            attributionEntity.setCreative_id("");
            attributionEntity.setCreative_name("");
            attributionEntity.setCallback("");
            attributionEntity.setCallbackParam("");
            attributionEntity.setCsite("");
            attributionEntity.setSiteid("");
            attributionEntity.setConvert("");
            attributionEntity.setRequest_id("");
            attributionEntity.setMid1("");
            attributionEntity.setMid2("");
            attributionEntity.setMid3("");
            attributionEntity.setMid4("");
            attributionEntity.setMid5("");
            attributionEntity.setMid6("");
            attributionEntity.setTrack_id("");
            attributionEntity.setTrack_name("");
            attributionEntity.setClickLogId("");
            attributionEntity.setPhoto_id("");
            attributionEntity.setElement_info("");
            attributionEntity.setClick_id("");
            attributionEntity.setCreative_components_info("");
            attributionEntity.setAttributionDeviceInfo("");
        } else {
            // Otherwise the user's earlier media and click fields are copied over, while install
            // time, device and channel fields stay from this report.
            attributionEntity.setClickTime(userAttributionEntity.getClickTime());
            attributionEntity.setClickTs(userAttributionEntity.getClickTs());
            attributionEntity.setMedia(userAttributionEntity.getMedia());
            attributionEntity.setMediaCategory(userAttributionEntity.getMediaCategory());
            attributionEntity.setNetworkname(userAttributionEntity.getNetworkname());
            attributionEntity.setAccount_id(userAttributionEntity.getAccount_id());
            attributionEntity.setTracker(userAttributionEntity.getTracker());
            attributionEntity.setTrackername(userAttributionEntity.getTrackername());
            attributionEntity.setCampaign_id(userAttributionEntity.getCampaign_id());
            attributionEntity.setCampaign_name(userAttributionEntity.getCampaign_name());
            attributionEntity.setAdgroup_id(userAttributionEntity.getAdgroup_id());
            attributionEntity.setAdgroup_name(userAttributionEntity.getAdgroup_name());
            attributionEntity.setCreative_id(userAttributionEntity.getCreative_id());
            attributionEntity.setCreative_name(userAttributionEntity.getCreative_name());
            attributionEntity.setCallback(userAttributionEntity.getCallback());
            attributionEntity.setCallbackParam(userAttributionEntity.getCallbackParam());
            attributionEntity.setCsite(userAttributionEntity.getCsite());
            attributionEntity.setSiteid(userAttributionEntity.getSiteid());
            attributionEntity.setConvert(userAttributionEntity.getConvert());
            attributionEntity.setRequest_id(userAttributionEntity.getRequest_id());
            attributionEntity.setMid1(userAttributionEntity.getMid1());
            attributionEntity.setMid2(userAttributionEntity.getMid2());
            attributionEntity.setMid3(userAttributionEntity.getMid3());
            attributionEntity.setMid4(userAttributionEntity.getMid4());
            attributionEntity.setMid5(userAttributionEntity.getMid5());
            attributionEntity.setMid6(userAttributionEntity.getMid6());
            attributionEntity.setTrack_id(userAttributionEntity.getTrack_id());
            attributionEntity.setTrack_name(userAttributionEntity.getTrack_name());
            attributionEntity.setClickLogId(userAttributionEntity.getClickLogId());
            attributionEntity.setPhoto_id(userAttributionEntity.getPhoto_id());
            attributionEntity.setElement_info(userAttributionEntity.getElement_info());
            attributionEntity.setClick_id(userAttributionEntity.getClick_id());
            attributionEntity.setCreative_components_info(userAttributionEntity.getCreative_components_info());
        }
        return attributionEntity;
    }

    public void saveReinstallInfo(String projectId, ReinstallEntity reinstallEntity) {
        // Reinstall records live only in the iOS reinstall collection.
        dynamicMongoTemplate.save(projectId, reinstallEntity, MongoTableEnum.IOS_REINSTALL.getName());
    }

    /***
     * 查询之前的重装记录,用来判断当前激活是否是重装激活
     *
     * @param lastAttributionTs 重装时间下限(不含)
     * @param lastReinstallMax  重装时间上限(不含)
     */
    public ReinstallEntity getReinstallInfo(String projectId, String deviceId, String idfa, String caid1, String caid2, Integer lastAttributionTs, Integer lastReinstallMax) {
        List<Criteria> deviceOrCriteria = new ArrayList<>();
        if (StringUtils.hasText(idfa) && !"00000000-0000-0000-0000-000000000000".equals(idfa)) {
            deviceOrCriteria.add(Criteria.where("idfa").is(idfa));
        }
        if (StringUtils.hasText(caid1)) {
            deviceOrCriteria.add(Criteria.where("caid1").is(caid1));
        }
        if (StringUtils.hasText(caid2)) {
            deviceOrCriteria.add(Criteria.where("caid2").is(caid2));
        }
        // deviceId is always part of the OR, so at least one criterion exists even without idfa or
        // caids.
        deviceOrCriteria.add(Criteria.where("deviceId").is(deviceId));
        Sort lastReinstallSort = Sort.by(Sort.Direction.DESC, "reinstallTs");
        // Both bounds are exclusive and the latest reinstall comes first, e.g. bounds 1000 and
        // 2000 accept 1001 to 1999.
        Query mongoQuery = new Query(new Criteria().orOperator(deviceOrCriteria)
                .and("reinstallTs").gt(lastAttributionTs).lt(lastReinstallMax))
                .with(lastReinstallSort);
        return dynamicMongoTemplate.findOne(projectId, mongoQuery, ReinstallEntity.class, MongoTableEnum.IOS_REINSTALL.getName());
    }


    /**
     * 复合渠道称重分发
     * 原理是建立一个洗牌数组,将需要分发的A渠道填充到数组里面,A渠道数量越多,A渠道分发概率越大.
     * 数组大小为100
     * 例:数组中70个A,30个B.每轮100次分发中70次获得的是A
     */
    public String compositeChannelAttribution(String projectId, String channelId) {
        // Unlocked or failed draws fall back to ORGANIC.
        String result = MediaEnum.ORGANIC.getCode();

        //  获取分发比例
        Integer channelOrganicValue = getCompositeChannelValue(projectId, channelId);
        if (channelOrganicValue == null) {
            return result;
        }

        {
            // channelOrganicValue is the number of "A" buckets out of 100; above 100 every draw is
            // "A", and 0 or less every draw is "B".
            final int totalChannelSize = 100;
            String compositeLockKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.COMPOSITE_INDEX_LOCK, projectId, channelId);
            // 加锁
            final String newDeviceLockValue = Util.generateUUIDWithoutHyphen();
            // The lock is held by popping a token from this key with argument 3000L and released
            // by pushing a new token; initChannel seeds these keys.
            String lockToken = this.cacheManager.popValue(compositeLockKey, 3000L);
            try {
                // 加锁失败的打印日志
                if (lockToken == null) {
                    log.warn("[compositeChannelAttribution]get distributed lock fail, projectId={}, channelId={}", projectId, channelId);
                    return result;
                }

                String compositeChannelKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.COMPOSITE_INDEX, projectId, channelId);
                String compositeChannelListKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.COMPOSITE_CHANNEL, projectId, channelId);

                // 获取当前Index
                String channelIndex = this.cacheManager.getString(compositeChannelKey);
                List<String> channelList = JsonUtil.jsonToObject(this.cacheManager.getString(compositeChannelListKey), new TypeReference<List<String>>() {
                });

                // 给Redis设置的Key是30天,所以如果list查询结果为null.我们认为要么就是第一次设置,要么就是Index到顶,或者是key失效.重新生成sortList即可
                if (!StringUtils.hasText(channelIndex) || CollectionUtils.isEmpty(channelList) || Integer.parseInt(channelIndex) == 0) {
                    List<String> organicSortList = new ArrayList<>(totalChannelSize);
                    for (int i = 0; i < totalChannelSize; i++) {
                        if (i < channelOrganicValue) {
                            organicSortList.add("A");
                        } else {
                            organicSortList.add("B");
                        }
                    }
                    Collections.shuffle(organicSortList);
                    channelList = organicSortList;
                    // 30 * 24 * 60 * 60 * 1000 = 2592000000 ms, thirty days, for both the list and
                    // the index.
                    this.cacheManager.setString(compositeChannelListKey, 30 * 24 * 60 * 60 * 1000L, JsonUtil.objectToJson(organicSortList));

                    // 无论是首次初始化,还是其中一方Key失效,都需要重置全部Key,不然会一直初始化数组
                    channelIndex = "0";
                }

                if (CollectionUtils.isEmpty(channelList)) {
                    log.warn("[compositeChannelAttribution]compute channel index fail, projectId={}, channelId={}", projectId, channelId);
                    return result;
                }
                int channelIndexInteger = Integer.parseInt(channelIndex);
                // "A" credits union-channel organic and "B" plain organic: with 70 "A" buckets, 70
                // of each 100 draws credit union-channel organic.
                if ("A".equals(channelList.get(channelIndexInteger))) {
                    result = MediaEnum.UNION_CHANNEL_ORGANIC.getCode();
                } else if ("B".equals(channelList.get(channelIndexInteger))) {
                    result = MediaEnum.ORGANIC.getCode();
                }
                channelIndexInteger++;
                // After index 99 the stored index becomes "0", which triggers the reshuffle on the
                // next draw.
                this.cacheManager.setString(compositeChannelKey, 30 * 24 * 60 * 60 * 1000L, channelIndexInteger >= totalChannelSize ? "0" : String.valueOf(channelIndexInteger));


            } catch (Exception e) {
                // A failure, such as an index outside a stored list, is logged, the index is not
                // advanced and the result stays ORGANIC.
                log.error("[compositeChannelAttribution]distribute organic or channelOrganic error, projectId={}, channelId={}", projectId, channelId, e);
            } finally {
                // 释放锁
                if (lockToken != null) {
                    // A new token is pushed only when one was taken, so a failed attempt adds no
                    // extra token.
                    this.cacheManager.pushValue(compositeLockKey, newDeviceLockValue);
                }
            }
        }

        return result;
    }

    public String compositeChannelRetargeting(String projectId, String channelId) {
        // The same bucket draw as compositeChannelAttribution, using separate retargeting keys so
        // the two flows keep independent orders.
        String result = MediaEnum.ORGANIC.getCode();

        //获取复合渠道的自然量占比
        Integer channelOrganicValue = getCompositeChannelValue(projectId, channelId);
        if (channelOrganicValue != null) {
            //通过分布式redis锁进行分桶：无分桶数据时生成a/b分桶并shuffle
            //递增分桶值，超过99后，从0重新开始100个分桶，分桶index写回redis中
            int totalChannelSize = 100; //一共100个分桶
            String compositeLockKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.RETARGETING_COMPOSITE_INDEX_LOCK,
                    projectId, channelId);
            String newDeviceLockValue = Util.generateUUIDWithoutHyphen();
            // Without a token the draw is skipped and ORGANIC is returned after a warning.
            String lockToken = cacheManager.popValue(compositeLockKey, 3000L);
            try {
                if (lockToken != null) {
                    String compositeChannelKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.RETARGETING_COMPOSITE_INDEX,
                            projectId, channelId);
                    String compositeChannelListKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.RETARGETING_COMPOSITE_CHANNEL,
                            projectId, channelId);

                    String channelIndex = cacheManager.getString(compositeChannelKey);
                    List<String> channelList = JsonUtil.jsonToObject(cacheManager.getString(compositeChannelListKey), new TypeReference<List<String>>() {
                    });
                    if (!StringUtils.hasText(channelIndex) || CollectionUtils.isEmpty(channelList) || Integer.parseInt(channelIndex) == 0) {
                        //复合渠道的shuffle，分a、b组shuffle
                        List<String> organicSortList = new ArrayList<>(totalChannelSize);
                        for (int i = 0; i<totalChannelSize; i++) {
                            if (i < channelOrganicValue) {
                                organicSortList.add("A");
                            } else {
                                organicSortList.add("B");
                            }
                        }
                        Collections.shuffle(organicSortList);
                        channelList = organicSortList;

                        // 2592000000 ms is thirty days, the same expiry as the first-attribution
                        // keys.
                        cacheManager.setString(compositeChannelListKey, 2592000000L, JsonUtil.objectToJson(organicSortList));
                        channelIndex = "0";
                    }

                    if (CollectionUtils.isEmpty(channelList)) {
                        log.warn("[compositeChannelRetargeting]compute channel index fail,projectId={},channelId={}", projectId, channelId);
                        return result;
                    }

                    int channelIndexInteger = Integer.parseInt(channelIndex);
                    if ("A".equals(channelList.get(channelIndexInteger))) {
                        result = MediaEnum.UNION_CHANNEL_ORGANIC.getCode();
                    } else if ("B".equals(channelList.get(channelIndexInteger))) {
                        result = MediaEnum.ORGANIC.getCode();
                    }

                    channelIndexInteger = channelIndexInteger + 1;
                    // Wraps from 100 to 0, which triggers a reshuffle on the next draw.
                    if (channelIndexInteger >= totalChannelSize) {
                        channelIndexInteger = 0;
                    }
                    cacheManager.setString(compositeChannelKey, 2592000000L, String.valueOf(channelIndexInteger));
                } else {
                    log.warn("[compositeChannelRetargeting]get distributed lock error,projectId={},channelId={}", projectId, channelId);
                }
            } catch (Exception e) {
                log.error("[compositeChannelRetargeting]distribute organic or channelOrganic exception,projectId={},channelId={}", projectId, channelId, e);
            } finally {
                if (lockToken != null) {
                    // Pushes a fresh token only when one was taken.
                    cacheManager.pushValue(compositeLockKey, newDeviceLockValue);
                }
            }
        }

        return result;
    }

    /**
     * 对复合渠道对一些配置进行加锁
     */
    public void initChannel() {
        LambdaQueryWrapper<ProjectChannelEntity> wrapper = Wrappers.lambdaQuery();
        // Only composite channels need tokens, since only they are drawn under these locks.
        wrapper.eq(ProjectChannelEntity::getCategory, ProjectChannelCategory.COMPOSITE.getValue());
        List<ProjectChannelEntity> list = projectChannelService.list(wrapper);
        for(ProjectChannelEntity entity : list) {
            String lockKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.COMPOSITE_INDEX_LOCK, entity.getPid().toString(), entity.getBiChannelId());
            String lockValue = Util.generateUUIDWithoutHyphen();
            // Runs only from init, so tokens exist only for composite channels present at startup,
            // one for each lock prefix.
            cacheManager.createDistributedLock(lockKey, lockValue);

            String retargetingLockKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.RETARGETING_COMPOSITE_INDEX_LOCK, entity.getPid().toString(), entity.getBiChannelId());
            String retargetingLockValue = Util.generateUUIDWithoutHyphen();
            cacheManager.createDistributedLock(retargetingLockKey, retargetingLockValue);
        }
    }

    public class AttributionReloadTask implements Runnable {
        /**
         * Starts at 0, so the first run loads every app and media row; later runs load rows
         * updated at or after the previous successful run's start.
         */
        int lastCheckTimestamp = 0;
        @Override
        public void run() {
            try {
                // Taken before the queries, so rows changed while a run is in progress are read
                // again by the next run.
                int threadStartTimestamp = DateUtil.getCurrentSecondsTime();
                // The last check time is formatted in the default timezone for comparison with
                // update times.
                String checkDate = DateUtil.zoneFormat(lastCheckTimestamp, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME);

                //项目下的渠道map
                List<ProjectChannelEntity> projectChannelList = projectChannelService.list();

                // Channel maps are rebuilt from all rows on every run and then swapped in, so
                // removed channels disappear after one run.
                Map<String, Map<String, ProjectChannel>> newProjectUnionChannels = new ConcurrentHashMap<>();
                Map<String, Map<String, String>> newProjectCpaChannelMap = new HashMap<>();
                Map<String, Map<String, Integer>> newProjectCompositeChannelMap = new HashMap<>();

                Map<String, Set<String>> newProjectUnionMediaPlatformMap = new HashMap<>();
                for(ProjectChannelEntity entity : projectChannelList) {
                    if (ProjectChannelCategory.UNION.getValue().equals(entity.getCategory())) {
                        Map<String, ProjectChannel> projectUnionChannel = newProjectUnionChannels.computeIfAbsent(entity.getPid().toString(), k->new HashMap<>());
                        ProjectChannel projectChannel = new ProjectChannel();
                        BeanCopierUtil.copyProperties(entity, projectChannel);
                        // Keyed by BI channel id; a duplicate row for the same project and channel
                        // replaces the earlier one.
                        projectUnionChannel.put(projectChannel.getBiChannelId(), projectChannel);

                        //project union media platform
                        if (StringUtils.hasText(entity.getMediaPlatformCode())) {
                            Set<String> projectUnionMediaPlatform = newProjectUnionMediaPlatformMap.computeIfAbsent(entity.getPid().toString(), k -> new HashSet<>());
                            projectUnionMediaPlatform.add(entity.getMediaPlatformCode());
                        }
                    } else if (ProjectChannelCategory.CPA.getValue().equals(entity.getCategory())) {
                        Map<String, String> projectCpaChannel = newProjectCpaChannelMap.computeIfAbsent(entity.getPid().toString(), k->new HashMap<>());
                        projectCpaChannel.put(entity.getBiChannelId(), entity.getBiChannelName());
                    } else if (ProjectChannelCategory.COMPOSITE.getValue().equals(entity.getCategory())) {
                        Map<String, Integer> projectCompositeChannel = newProjectCompositeChannelMap.computeIfAbsent(entity.getPid().toString(), k->new HashMap<>());
                        projectCompositeChannel.put(entity.getBiChannelId(), entity.getCompositePercent());
                    }
                }

                // The new maps replace the old references in one assignment each; readers keep
                // using whichever map they already fetched.
                projectUnionChannels = newProjectUnionChannels;
                projectCpaChannelMap = newProjectCpaChannelMap;
                projectCompositeChannelMap = newProjectCompositeChannelMap;

                projectUnionMediaPlatformMap = newProjectUnionMediaPlatformMap;

                log.info("attribution config refresh success,unionChannel={},cpaChannel={},compositeChannel={},unionMediaPlatform={}", projectUnionChannels, projectCpaChannelMap, projectCompositeChannelMap, projectUnionMediaPlatformMap);

                // App rows are only added or overwritten, never removed, so a deleted app stays
                // valid until restart.
                List<AppManagerEntity> appList = appManagerService.list(Wrappers.<AppManagerEntity>lambdaQuery().ge(AppManagerEntity::getUpdateTime, checkDate));
                if (!appList.isEmpty()) {
                    for(AppManagerEntity app : appList) {
                            attributionApps.put(app.getAppKey(), app.getProjectId());
                        appKey2PlatformMap.put(app.getAppKey(), app.getPlatform());
                        // The online day is stored as text and parsed again by
                        // needMatchBookingClick.
                        appOnlineDatetime.put(app.getAppKey(), DateUtil.format(app.getOnlineDay(), DateUtil.SDF_TIMESTAMP));
                        appInstallWindowConfig.put(app.getAppKey(), app.getInstallWindow());

                        // A window of 0 written here turns retargeting off for the app.
                        appRetargetingWindowMap.put(app.getAppKey(), app.getRetargetingWindow());
                        appRetargetingAttributionWindowMap.put(app.getAppKey(), app.getRetargetingAttributionWindow());
                    }
                }
                log.info("attribution config refresh success,attributionApps={},appKey2PlatformMap={},appOnlineDatetime={},appInstallWindowMap={}", attributionApps, appKey2PlatformMap, appOnlineDatetime, appInstallWindowConfig);
                log.info("attribution config refresh success,appRetargetingWindowMap={},appRetargetingAttributionWindowMap={}", appRetargetingWindowMap, appRetargetingAttributionWindowMap);

                List<MediaAttributionInfoEntity> mediaAttributionList = mediaAttributionInfoService.list(Wrappers.<MediaAttributionInfoEntity>lambdaQuery().ge(MediaAttributionInfoEntity::getUpdateTime, checkDate));
                if (!mediaAttributionList.isEmpty()) {
                    Map<String, Map<String, Integer>> appMediaWindowMap = new HashMap<>();
                    for(MediaAttributionInfoEntity mediaAttributionInfo : mediaAttributionList) {
                        // Starts each updated app from a copy of its current map: existing {a:100,
                        // b:200} with an updated row a:300 becomes {a:300, b:200}.
                        Map<String, Integer> mediaClickWindowMap = appMediaWindowMap.computeIfAbsent(mediaAttributionInfo.getAppKey(), k->new HashMap<>(mediaClickWindowConfig.getOrDefault(k, new HashMap<>())));
                        mediaClickWindowMap.put(mediaAttributionInfo.getMediaPlatformCode(), mediaAttributionInfo.getClickWindow());
                    }

                    // putAll replaces the media map of every app that has an updated row with a
                    // copy of its old map merged with the updated rows, so media entries of that
                    // app that were not updated in this run are kept.
                    mediaClickWindowConfig.putAll(appMediaWindowMap);
                }
                log.info("attribution config refresh success,mediaAttribution={}", mediaAttributionList);


                // Advanced only after a run succeeds, so a failed run is retried from the same
                // point.
                lastCheckTimestamp = threadStartTimestamp;
            } catch (Exception e) {
                // The exception is caught so it does not cancel the schedule, since a periodic
                // task that throws gets no further runs.
                log.error("attribution config refresh exception", e);
            }
        }
    }
}
