package com.fennolor.keel.bi.advtracking.media.manager;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.ProjectChannelCategory;
import com.fennolor.keel.bi.advtracking.db.entity.AppManagerEntity;
import com.fennolor.keel.bi.advtracking.db.entity.MediaAttributionInfoEntity;
import com.fennolor.keel.bi.advtracking.db.entity.ProjectChannelEntity;
import com.fennolor.keel.bi.advtracking.db.service.AppManagerService;
import com.fennolor.keel.bi.advtracking.db.service.MediaAttributionInfoService;
import com.fennolor.keel.bi.advtracking.db.service.ProjectChannelService;
import com.fennolor.keel.bi.advtracking.model.ProjectChannel;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class AttributionManager {
    private static final Logger log = LoggerFactory.getLogger(AttributionManager.class);

    @Autowired
    CacheManager cacheManager;

    @Autowired
    AppManagerService appManagerService;

    @Autowired
    MediaAttributionInfoService mediaAttributionInfoService;

    @Autowired
    ProjectChannelService projectChannelService;


    /**
     * These app-keyed maps are filled incrementally by the reload task and read concurrently, so
     * they are final concurrent maps.
     */
    final Map<String, Integer> attributionApps = new ConcurrentHashMap<>();
    final Map<String, Integer> appKey2PlatformMap = new ConcurrentHashMap<>();
    final Map<String, String> appOnlineDatetime = new ConcurrentHashMap<>();
    final Map<String, Map<String, Integer>> mediaClickWindowConfig = new ConcurrentHashMap<>();
    final Map<String, Integer> appInstallWindowConfig = new ConcurrentHashMap<>();

    //app下的重访窗口、重访归因窗口
    final Map<String, Integer> appRetargetingWindowMap = new ConcurrentHashMap<>();
    final Map<String, Integer> appRetargetingAttributionWindowMap = new ConcurrentHashMap<>();
    /**
     * These project maps are not final, because each reload swaps in a newly built map.
     */
    Map<String, Map<String, ProjectChannel>> projectUnionChannels = new HashMap<>();
    /**
     * Project id to the set of media platform codes of the project's union channels. Blank codes
     * are skipped.
     */
    Map<String, Set<String>> projectUnionMediaPlatformMap = new HashMap<>(); //广告联盟投放媒体平台
    //projectId->channel id -> channel name
    Map<String, Map<String, String>> projectCpaChannelMap = new HashMap<>();

    //projectId->channelId->organic
    Map<String, Map<String, Integer>> projectCompositeChannelMap = new HashMap<>();

    public String compositeChannelRetargeting(String projectId, String channelId) {
        // The default result is organic. It is returned when the channel has no composite percent,
        // when the lock is not obtained, or when any step throws.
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
            // The lock is taken by popping a token from the lock key and waiting up to 3000 ms. A
            // null token means the wait timed out; the call then logs and returns organic without
            // touching the index.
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
                    // The 100-bucket list is rebuilt and reshuffled when the index or list is
                    // missing, and whenever the index has wrapped back to 0, so each pass of 100
                    // requests gets a new random order.
                    if (!StringUtils.hasText(channelIndex) || CollectionUtils.isEmpty(channelList) || Integer.parseInt(channelIndex) == 0) {
                        //复合渠道的shuffle，分a、b组shuffle
                        List<String> organicSortList = new ArrayList<>(totalChannelSize);
                        for (int i = 0; i<totalChannelSize; i++) {
                            // The first channelOrganicValue buckets are "A" and the rest "B". For
                            // example, a value of 30 gives 30 "A" and 70 "B" per 100 requests. A
                            // value of 0 or less gives all "B", and 100 or more gives all "A".
                            if (i < channelOrganicValue) {
                                organicSortList.add("A");
                            } else {
                                organicSortList.add("B");
                            }
                        }
                        Collections.shuffle(organicSortList);
                        channelList = organicSortList;

                        cacheManager.setString(compositeChannelListKey, 2592000000L, JsonUtil.objectToJson(organicSortList));
                        channelIndex = "0";
                    }

                    if (CollectionUtils.isEmpty(channelList)) {
                        log.warn("[compositeChannelRetargeting]compute channel index fail,projectId={},channelId={}", projectId, channelId);
                        return result;
                    }

                    int channelIndexInteger = Integer.parseInt(channelIndex);
                    // Reads the bucket at the stored index: "A" maps to the union-channel organic
                    // code, "B" to plain organic. A value that is neither leaves the organic
                    // default.
                    if ("A".equals(channelList.get(channelIndexInteger))) {
                        result = MediaEnum.UNION_CHANNEL_ORGANIC.getCode();
                    } else if ("B".equals(channelList.get(channelIndexInteger))) {
                        result = MediaEnum.ORGANIC.getCode();
                    }

                    // The index advances by one per call and wraps from 99 to 0. Writing 0 makes
                    // the next call reshuffle the list.
                    channelIndexInteger = channelIndexInteger + 1;
                    if (channelIndexInteger >= totalChannelSize) {
                        channelIndexInteger = 0;
                    }
                    // Both the index and the list are written with an expiry of 2592000000 ms,
                    // which is 30 days.
                    cacheManager.setString(compositeChannelKey, 2592000000L, String.valueOf(channelIndexInteger));
                } else {
                    log.warn("[compositeChannelRetargeting]get distributed lock error,projectId={},channelId={}", projectId, channelId);
                }
            } catch (Exception e) {
                log.error("[compositeChannelRetargeting]distribute organic or channelOrganic exception,projectId={},channelId={}", projectId, channelId, e);
            } finally {
                if (lockToken != null) {
                    // Returns a fresh token to the lock key only when one was taken, so the number
                    // of tokens stays at one. This runs even after the early return above and
                    // after exceptions.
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
        wrapper.eq(ProjectChannelEntity::getCategory, ProjectChannelCategory.COMPOSITE.getValue());
        List<ProjectChannelEntity> list = projectChannelService.list(wrapper);
        for(ProjectChannelEntity entity : list) {
            String lockKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.COMPOSITE_INDEX_LOCK, entity.getPid().toString(), entity.getBiChannelId());
            String lockValue = Util.generateUUIDWithoutHyphen();
            cacheManager.createDistributedLock(lockKey, lockValue);

            String retargetingLockKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.RETARGETING_COMPOSITE_INDEX_LOCK, entity.getPid().toString(), entity.getBiChannelId());
            String retargetingLockValue = Util.generateUUIDWithoutHyphen();
            cacheManager.createDistributedLock(retargetingLockKey, retargetingLockValue);
        }
    }

    /**
     * Reloads attribution config. Channel maps are rebuilt in full on every run. App and media
     * settings load only the rows whose update time is at or after the last successful run.
     */
    public class AttributionReloadTask implements Runnable {
        /**
         * Starts at 0, so the first run formats epoch time as the check date and loads every app
         * and media row.
         */
        int lastCheckTimestamp = 0;
        @Override
        public void run() {
            try {
                // The start time is captured before any query runs, so rows updated while a run is
                // in progress are picked up again on the next run.
                int threadStartTimestamp = DateUtil.getCurrentSecondsTime();
                String checkDate = DateUtil.zoneFormat(lastCheckTimestamp, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME);

                //项目下的渠道map
                List<ProjectChannelEntity> projectChannelList = projectChannelService.list();

                Map<String, Map<String, ProjectChannel>> newProjectUnionChannels = new ConcurrentHashMap<>();
                Map<String, Map<String, String>> newProjectCpaChannelMap = new HashMap<>();
                Map<String, Map<String, Integer>> newProjectCompositeChannelMap = new HashMap<>();

                Map<String, Set<String>> newProjectUnionMediaPlatformMap = new HashMap<>();
                for(ProjectChannelEntity entity : projectChannelList) {
                    if (ProjectChannelCategory.UNION.getValue().equals(entity.getCategory())) {
                        Map<String, ProjectChannel> projectUnionChannel = newProjectUnionChannels.computeIfAbsent(entity.getPid().toString(), k->new HashMap<>());
                        ProjectChannel projectChannel = new ProjectChannel();
                        BeanCopierUtil.copyProperties(entity, projectChannel);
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

                // Each map is replaced by a new reference instead of being changed in place, so
                // readers see either the old map or the new one and never a partly built map.
                // Channels removed from the table disappear here.
                projectUnionChannels = newProjectUnionChannels;
                projectCpaChannelMap = newProjectCpaChannelMap;
                projectCompositeChannelMap = newProjectCompositeChannelMap;

                projectUnionMediaPlatformMap = newProjectUnionMediaPlatformMap;

                log.info("attribution config refresh success,unionChannel={},cpaChannel={},compositeChannel={},unionMediaPlatform={}", projectUnionChannels, projectCpaChannelMap, projectCompositeChannelMap, projectUnionMediaPlatformMap);

                // This is incremental: entries are only added or overwritten. Apps deleted from
                // the table keep their old values in these maps.
                List<AppManagerEntity> appList = appManagerService.list(Wrappers.<AppManagerEntity>lambdaQuery().ge(AppManagerEntity::getUpdateTime, checkDate));
                if (!appList.isEmpty()) {
                    for(AppManagerEntity app : appList) {
                            attributionApps.put(app.getAppKey(), app.getProjectId());
                        appKey2PlatformMap.put(app.getAppKey(), app.getPlatform());
                        appOnlineDatetime.put(app.getAppKey(), DateUtil.format(app.getOnlineDay(), DateUtil.SDF_TIMESTAMP));
                        appInstallWindowConfig.put(app.getAppKey(), app.getInstallWindow());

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
                        // Rows are grouped per app key, giving a map of media platform code to
                        // click window.
                        Map<String, Integer> mediaClickWindowMap = appMediaWindowMap.computeIfAbsent(mediaAttributionInfo.getAppKey(), k->new HashMap<>());
                        mediaClickWindowMap.put(mediaAttributionInfo.getMediaPlatformCode(), mediaAttributionInfo.getClickWindow());
                    }

                    // putAll replaces the whole media map of every app that has an updated row.
                    // Media entries of that app that were not updated in this run are dropped.
                    mediaClickWindowConfig.putAll(appMediaWindowMap);
                }
                log.info("attribution config refresh success,mediaAttribution={}", mediaAttributionList);


                // Advanced only on success. After an exception the next run queries again from the
                // previous checkpoint.
                lastCheckTimestamp = threadStartTimestamp;
            } catch (Exception e) {
                log.error("attribution config refresh exception", e);
            }
        }
    }
}
