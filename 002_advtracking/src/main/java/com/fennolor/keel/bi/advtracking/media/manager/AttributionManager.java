package com.fennolor.keel.bi.advtracking.media.manager;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.accessor.TrackInfoAccessor;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.service.AppManagerService;
import com.fennolor.keel.bi.advtracking.db.service.MediaAttributionInfoService;
import com.fennolor.keel.bi.advtracking.db.service.ProjectChannelService;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.model.AsaIntegrationInfo;
import com.fennolor.keel.bi.advtracking.model.ProjectChannel;
import com.fennolor.keel.bi.advtracking.model.ToutiaoAttributionGetConfig;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AttributionManager {
    private static final Logger log = LoggerFactory.getLogger(AttributionManager.class);
    @Autowired
    CacheManager cacheManager;
    @Autowired
    DynamicMongoTemplate dynamicMongoTemplate;
    @Autowired
    AppManagerService appManagerService;
    @Autowired
    MediaAttributionInfoService mediaAttributionInfoService;
    @Autowired
    ProjectChannelService projectChannelService;
    @Autowired
    TrackInfoAccessor trackInfoAccessor;
    @Autowired
    BiLogManager biLogManager;

    //配置项目是否要上报appsflyer
    final Map<String, String> appsFlyerUploadProject = new HashMap<>();
    final Set<String> xmlConfigProject = new HashSet<>();
    final Map<String, Set<String>> xmlConfigProjectPlatform = new HashMap<>();
    final Map<String, Integer> xmlConfigProjectClickWindow = new HashMap<>();
    final Map<String, Integer> xmlConfigProjectInstallWindow = new HashMap<>();

    /**
     * One thread, so reloads never overlap each other.
     */
    final ScheduledExecutorService attributionConfigLoader = Executors.newScheduledThreadPool(1);
    final Map<String, Integer> attributionApps = new ConcurrentHashMap<>();
    final Map<String, Integer> appKey2PlatformMap = new ConcurrentHashMap<>();
    final Map<String, ToutiaoAttributionGetConfig> toutiaoAttributionConfigMap = new HashMap<>();
    final Map<String, String> appOnlineDatetime = new ConcurrentHashMap<>();
    final Map<String, Integer> appMatchAllClickWindow = new HashMap<>();
    final Map<String, Set<String>> searchFirstChannelMap = new HashMap<>();
    final Map<String, Map<String, Integer>> mediaClickWindowConfig = new ConcurrentHashMap<>();
    final Map<String, Integer> appInstallWindowConfig = new ConcurrentHashMap<>();
    final Map<String, Integer> appRetargetingWindowMap = new ConcurrentHashMap<>();
    final Map<String, Integer> appRetargetingAttributionWindowMap = new ConcurrentHashMap<>();
    Map<String, Map<String, ProjectChannel>> projectUnionChannels = new HashMap<>();
    Map<String, Set<String>> projectUnionMediaPlatformMap = new HashMap<>();
    Map<String, Map<String, String>> projectCpaChannelMap = new HashMap<>();
    Map<String, Map<String, Integer>> projectCompositeChannelMap = new HashMap<>();
    final Set<String> reAttributionConditionedProjectSet = new HashSet<>();
    Map<String, String> projectStepCodeMap = new HashMap<>();
    final Map<String, AsaIntegrationInfo> projectAsaIntegrationMap = new HashMap<>();
    Integer defaultClickWindow;

    /**
     * 读取默认点击窗口，按配置定时重新加载归因配置，并初始化渠道
     */
    public void init(Element adTracking) {
        // defaultClickWindow must be present and numeric, otherwise init fails with
        // NumberFormatException before any channel is loaded.
        defaultClickWindow = Integer.valueOf(adTracking.elementTextTrim("defaultClickWindow"));
        // Only the exact text "true" enables periodic loading; anything else, including a missing
        // element, leaves attributionApps and the window maps empty.
        Boolean loadAmmpConfig = "true".equals(adTracking.elementTextTrim("loadAmmpConfig"));
        if (loadAmmpConfig) {
            // Runs the first load immediately, then every 15 minutes on a single thread. The
            // reload can write maps while request threads read them, which is why the reloaded
            // maps are concurrent.
            attributionConfigLoader.scheduleAtFixedRate(new AttributionReloadTask(), 0, 15 * 60 * 1000, TimeUnit.MILLISECONDS);
        }
        //初始化CHANNEL
        initChannel();
    }


    //初始化xml配置
    public void initAttributionByXml(String projectId, Boolean attributionByConfig, Element projectElement) {
        //BI上报appsflyer参数
        String appsFlyerUpload = projectElement.attributeValue("appsflyer_upload");
        appsFlyerUploadProject.put(projectId, appsFlyerUpload);

        //登录步骤码
        String loginStepCode = projectElement.attributeValue("steplogreport_login_stepcode");
        projectStepCodeMap.put(projectId, loginStepCode);

        //默认窗口匹配
        Integer matchAllClickWindow = Integer.valueOf(projectElement.attributeValue("match_all_click_window", "172800"));
        appMatchAllClickWindow.put(projectId, matchAllClickWindow);

        //首次优先
        String searchFirstChannel = projectElement.attributeValue("search_first_channel");
        if (StringUtils.hasText(searchFirstChannel)) {
            // Items are split on "," without trimming, so "a, b" stores " b" and will not match
            // "b".
            Set<String> searchFirstChannelSet = new HashSet<>(Arrays.asList(searchFirstChannel.split(",")));
            searchFirstChannelMap.put(projectId, searchFirstChannelSet);
        }

        //重安条件评估上报
        String reAttributionConditionedUpload = projectElement.attributeValue("reattribution_conditioned_upload");
        // Only the value "1" enables the project; any other value, or none, leaves it disabled.
        if ("1".equals(reAttributionConditionedUpload)) {
            reAttributionConditionedProjectSet.add(projectId);
        }

        //AsaIntegrationInfo
        Element asaIntegrationElement = projectElement.element("asa_attribution");
        if (asaIntegrationElement != null) {
            AsaIntegrationInfo asaIntegrationInfo = new AsaIntegrationInfo();
            asaIntegrationInfo.setAttributionGetUrl(asaIntegrationElement.attributeValue("attribution_get_url", "https://api-adservices.apple.com/api/v1/"));
            asaIntegrationInfo.setAsaIntegration(Boolean.TRUE.toString().equals(asaIntegrationElement.attributeValue("asa_integration", "false")));
            // An absent window defaults to Integer.MAX_VALUE, meaning no limit.
            asaIntegrationInfo.setAsaIntegrationClickWindow(Integer.valueOf(asaIntegrationElement.attributeValue("asa_integration_click_window", String.valueOf(Integer.MAX_VALUE))));
            asaIntegrationInfo.setAsaIntegrationReInstallWindow(Integer.valueOf(asaIntegrationElement.attributeValue("asa_integration_reinstall_window", String.valueOf(Integer.MAX_VALUE))));
            // Defaults to no retries, with a 300 ms interval between attempts.
            asaIntegrationInfo.setRetryTimes(Integer.valueOf(asaIntegrationElement.attributeValue("retry_times", "0")));
            asaIntegrationInfo.setRetryIntervalMs(Integer.valueOf(asaIntegrationElement.attributeValue("retry_interval_ms", "300")));
            projectAsaIntegrationMap.put(projectId, asaIntegrationInfo);
        }

        //toutiao 归因获取配置
        Element toutiaoAttributionElement = projectElement.element("toutiao_attribution");
        if (toutiaoAttributionElement != null) {
            ToutiaoAttributionGetConfig toutiaoAttributionGetConfig = new ToutiaoAttributionGetConfig();
            // These attributes have no default: a missing retry_times or retry_interval_ms makes
            // valueOf throw.
            toutiaoAttributionGetConfig.setRetryTimes(Integer.valueOf(toutiaoAttributionElement.attributeValue("retry_times")));
            toutiaoAttributionGetConfig.setRetryIntervalMs(Long.valueOf(toutiaoAttributionElement.attributeValue("retry_interval_ms")));
            toutiaoAttributionGetConfig.setUrl(toutiaoAttributionElement.attributeValue("attribution_get_url"));
            toutiaoAttributionGetConfig.setPackageName(toutiaoAttributionElement.attributeValue("package_name"));
            toutiaoAttributionConfigMap.put(projectId, toutiaoAttributionGetConfig);
        }

        // Unboxing: a null attributionByConfig throws NullPointerException here, after the earlier
        // settings were already stored.
        if (attributionByConfig) {
            xmlConfigProject.add(projectId);
            //xml 配置的项目需要有效平台
            String attributionPlatform = projectElement.attributeValue("attribution_platform");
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
        // Matches only the exact lowercase "true"; a missing attribute yields false.
        return Boolean.TRUE.toString().equals(appsFlyerUploadProject.get(projectId));
    }

    //appKey是否在归因插件有效
    public boolean isValidApp(String projectId, String appKey, String platform) {
        // For XML-configured projects only the listed platforms count, and appKey is ignored. If
        // attribution_platform was empty, the project accepts no platform at all.
        if (xmlConfigProject.contains(projectId)) {
            Set<String> attributionPlatform = xmlConfigProjectPlatform.get(projectId);
            return attributionPlatform != null && attributionPlatform.contains(platform);
        }
        // This project id on the PC platform is accepted without any app registration.
        if ("22700000".equals(projectId) && PlatformEnum.PC.getCode().toString().equals(platform)){
            return true;
        }
        return attributionApps.containsKey(appKey);
    }

    public Integer getPlatformByAppKey(String appKey) {
        return appKey2PlatformMap.get(appKey);
    }

    /*
    stepCode是否为项目配置的登录步骤码
     */
    public boolean isValidStepCode(String projectId, String stepCode) {
        String loginStepCode = projectStepCodeMap.get(projectId);
        // Without a configured login step code, no step code is valid, even an empty one.
        if (!StringUtils.hasText(loginStepCode)) {
            return false;
        }
        return loginStepCode.equals(stepCode);
    }

    /**
     * 获得窗口配置 如果没有安装窗口未设置 默认为重安窗口最大值
     */
    public Integer getAppInstallWindow(String projectId, String appKey) {
        // XML-configured projects always have an install window, because initAttributionByXml
        // stores one (default 2592000) whenever it adds the project.
        if (xmlConfigProject.contains(projectId)) {
            return xmlConfigProjectInstallWindow.get(projectId);
        }
        Integer appInstallWindow = appInstallWindowConfig.get(appKey);
        // An app with no configured install window never needs re-attribution, because
        // needReAttribution cannot exceed Integer.MAX_VALUE.
        if (appInstallWindow == null) {
            return Integer.MAX_VALUE;
        }
        return appInstallWindow;
    }

    public boolean isAppRetargetingOpen(String appKey) {
        Integer appRetargetingWindow = appRetargetingWindowMap.get(appKey);
        // A configured value of 0 means retargeting is off, the same as no entry.
        return appRetargetingWindow != null && appRetargetingWindow != 0;
    }

    public Integer getAppRetargetingWindow(String appKey) {
        Integer appRetargetingWindow = appRetargetingWindowMap.get(appKey);
        // Callers are expected to check isAppRetargetingOpen first; here, 0 or absent throws.
        if (appRetargetingWindow == null || appRetargetingWindow == 0) {
            throw new RuntimeException("app retargeting window not exist");
        }
        return appRetargetingWindow;
    }

    public boolean isAppRetargetingAttributionOpen(String appKey) {
        Integer appRetargetingWindow = appRetargetingAttributionWindowMap.get(appKey);
        return appRetargetingWindow != null && appRetargetingWindow != 0;
    }

    public Integer getAppRetargetingAttributionWindow(String appKey) {
        Integer appRetargetingWindow = appRetargetingAttributionWindowMap.get(appKey);
        // Callers are expected to check isAppRetargetingAttributionOpen first.
        if (appRetargetingWindow == null || appRetargetingWindow == 0) {
            throw new RuntimeException("app retargeting attribution window not exist");
        }
        return appRetargetingWindow;
    }

    //是否需要重新进行归因判断
    public boolean needReAttribution(Integer appInstallWindow, int installTimestamp, int eventTimestamp) {
        // Strictly greater: an event exactly appInstallWindow seconds after install still counts
        // as within the window. With the default Integer.MAX_VALUE the int difference can never
        // exceed it, so re-attribution never triggers.
        return eventTimestamp - installTimestamp > appInstallWindow;
    }

    /**
     * 获得媒体点击窗口配置 如果没有设置 默认为defaultClickWindow
     */
    public Integer getMediaClickWindow(String projectId, String appKey, String media, Integer eventTimestamp) {
        // XML-configured projects use only their project-wide click window, ignoring media, app
        // and the match-all window.
        if (xmlConfigProject.contains(projectId)) {
            return xmlConfigProjectClickWindow.get(projectId);
        }

        //符合窗口匹配条件
        if (needMatchBookingClick(projectId, appKey, eventTimestamp)) {
            return Integer.MAX_VALUE;
        }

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
        if (asaIntegrationInfo == null) {
            return false;
        }
        return asaIntegrationInfo.getAsaIntegration();
    }

    public AsaIntegrationInfo getAsaIntegrationInfo(String projectId) {
        return projectAsaIntegrationMap.get(projectId);
    }

    /**
     * 渠道是否为项目的union渠道
     */
    public boolean isUnionChannel(String projectId, String channelId) {
        Map<String, ProjectChannel> unionChannelMap = projectUnionChannels.get(projectId);
        if (unionChannelMap == null) {
            return false;
        }
        return unionChannelMap.containsKey(channelId);
    }

    public boolean isUnionMediaPlatform(String projectId, String mediaPlatformCode) {
        Set<String> unionMediaPlatformSet = projectUnionMediaPlatformMap.get(projectId);

        if (unionMediaPlatformSet == null) {
            return false;
        }
        return unionMediaPlatformSet.contains(mediaPlatformCode);
    }

    public ProjectChannel getUnionChannel(String projectId, String channelId) {
        Map<String, ProjectChannel> unionChannelMap = projectUnionChannels.get(projectId);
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
        if (searchFirstChannelSet == null) {
            return false;
        }
        return searchFirstChannelSet.contains(biChannel);
    }

    public boolean isCpaChannel(String projectId, String channelId) {
        Map<String, String> cpaChannelIdMap = projectCpaChannelMap.get(projectId);
        if (cpaChannelIdMap == null) {
            return false;
        }
        return cpaChannelIdMap.containsKey(channelId);
    }

    public Integer getCompositeChannelValue(String projectId, String channelId) {
        Map<String, Integer> compositeChannelValueMap = projectCompositeChannelMap.get(projectId);
        if (compositeChannelValueMap == null) {
            return null;
        }
        return compositeChannelValueMap.get(channelId);
    }

    public String getCpaChannelName(String projectId, String channelId) {
        Map<String, String> cpaChannelIdMap = projectCpaChannelMap.get(projectId);
        if (cpaChannelIdMap == null) {
            // A project without a CPA map returns the id itself, but a project with a map returns
            // null for an unlisted channel.
            return channelId;
        }
        return cpaChannelIdMap.get(channelId);
    }

    /**
     * 判断点击是否有效
     */
    public boolean validClick(String projectId, String appKey, String media, int clickTimestamp, int eventTimestamp) {
        Integer clickWindow = getMediaClickWindow(projectId, appKey, media, eventTimestamp);

        // The clickWindow is compared against the value DateUtil.getTimestampDiffDay returns, so
        // the window and that difference must be in the same unit. A zero or negative difference
        // is always rejected, so a click at or after the event never counts.
        Long eventClickDiff = DateUtil.getTimestampDiffDay(clickTimestamp, eventTimestamp);
        return eventClickDiff > 0 && eventClickDiff <= clickWindow;
    }

    /**
     * 激活渠道和新渠道是否一个为union渠道而另一个不是
     */
    public boolean differentChannelActiveAndNew(String projectId, String activeChannel, String newChannel) {
        boolean activeUnionChannel = isUnionChannel(projectId, activeChannel);
        boolean newUnionChannel = isUnionChannel(projectId, newChannel);
        // True when exactly one of the two channels is a union channel. A project with no union
        // map always gives false.
        return activeUnionChannel ^ newUnionChannel;
    }

    /*
     * 事件是否在上线后的全量点击匹配窗口内
     */
    public boolean needMatchBookingClick(String projectId, String appKey, int eventTimestamp) {
        String onlineDatetime = appOnlineDatetime.get(appKey);
        Integer matchAllClickWindow = appMatchAllClickWindow.get(projectId);
        if (!StringUtils.hasText(onlineDatetime) || matchAllClickWindow == null) {
            return false;
        }

        // onlineDatetime is parsed with DTF_DATETIME on every call, so a stored value in another
        // format fails here, not when it is loaded.
        int onlineTimestamp = DateUtil.millisToSeconds(DateUtil.parseDateTimeToTimestampMillis(onlineDatetime, DateUtil.DTF_DATETIME));
        // The event must fall on or after the online time and at most matchAllClickWindow seconds
        // later. With the default of 172800, that means the first two days after launch.
        return onlineTimestamp <= eventTimestamp && eventTimestamp - onlineTimestamp <= matchAllClickWindow;
    }
}
