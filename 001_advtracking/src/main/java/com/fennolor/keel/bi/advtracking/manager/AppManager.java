/*
 * Keeps an in-memory map from appKey to AppInfo, which lets other code check whether an appKey is
 * known and look up its platform. A single scheduled thread runs AppReloadTask, which queries app
 * rows whose update time is at or after the start of its last successful run. It copies each row
 * into an AppInfo and puts it in the map. The map stays empty until init has been called and a
 * first run has finished, so every appKey is reported as invalid before then.
 */
package com.fennolor.keel.bi.advtracking.manager;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.entity.AppManagementEntity;
import com.fennolor.keel.bi.advtracking.db.service.AppManagementService;
import com.fennolor.keel.bi.advtracking.model.AppInfo;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * app 管理类
 *
 */
@Slf4j
@Service
public class AppManager {

    final ScheduledExecutorService appConfigLoader = Executors.newScheduledThreadPool(1);


    public void init() {
        // Initial delay 0 and period 15 × 60 × 1000 = 900,000 ms, so a run starts at once and then
        // every 15 minutes. With one thread, a slow run delays the next one rather than
        // overlapping it.
        appConfigLoader.scheduleAtFixedRate(new AppReloadTask(), 0L, 15 * 60 * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized because the loader thread writes entries while other threads read them.
     */
    final Map<String, AppInfo> appKey2App = Collections.synchronizedMap(new HashMap<>());

    @Autowired
    AppManagementService appManagementService;

    /**
     * 判断appkey是否合法
     *
     * @param appKey
     * @return
     */
    public boolean isValidApp(String appKey) {
        return appKey2App.containsKey(appKey);
    }

    /**
     * 获取appKey对应的平台信息
     *
     * @param appKey
     * @return
     */
    public Integer getPlatformByAppKey(String appKey) {
        AppInfo appInfo = appKey2App.get(appKey);
        if (appInfo == null) {
            // An appKey that is not in the map gives the UNKNOWN platform code rather than null.
            return PlatformEnum.UNKNOWN.getCode();
        }
        return appInfo.getPlatform();
    }

    /**
     * 定时重新加载app管理配置信息
     */
    public class AppReloadTask implements Runnable {
        /**
         * Starts at 0, so the first run queries from epoch second 0 in the system zone and loads
         * every row updated since then.
         */
        int lastCheckTimestamp = 0;

        @Override
        public void run() {
            int threadStartTimestamp;
            try {
                // Captured before the query runs, so a row changed while the query is running
                // still falls inside the next run's window.
                threadStartTimestamp = DateUtil.getCurrentSecondsTime();
                String checkDate = DateUtil.zoneFormat(lastCheckTimestamp, java.time.ZoneId.systemDefault().getId(), DateUtil.DTF_DATETIME);
                List<AppManagementEntity> appList = appManagementService.list(Wrappers.<AppManagementEntity>lambdaQuery()
                        // 筛选在特定时间之后更新的数据
                        .ge(AppManagementEntity::getUpdateTime, checkDate));

                // Check if there are any 应用程序 to process
                if (!appList.isEmpty()) {
                    for (AppManagementEntity app : appList) {

                        AppInfo appInfo = new AppInfo();
                        // Copy properties from app.
                        BeanCopierUtil.copyProperties(app, appInfo);
                        // put replaces the cached entry for an existing appKey. Entries are never
                        // removed, so an app keeps its last loaded state.
                        appKey2App.put(app.getAppKey(), appInfo);
                    }
                    log.info("app config refresh success,refreshApps={}", appList);
                }
                // Reached only when no exception was thrown, so a failed run leaves the window
                // unchanged and the next run queries the same range again.
                lastCheckTimestamp = threadStartTimestamp;
            } catch (Exception e) {
                log.error("attribution config refresh exception", e);
            }
        }
    }

}
