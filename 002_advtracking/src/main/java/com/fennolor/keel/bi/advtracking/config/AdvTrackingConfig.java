/*
 * Loads the application's XML configuration at startup and then watches it for edits. init reads
 * config/config.xml and sets up bilog. It then registers a tracking processor bean per media code,
 * applies each mediaPlatform element, and sets attribution and conversion defaults. Next it parses
 * every file under config/project to set up Kafka, attribution, conversion and media for that
 * project, and finally loads the IP library. After loading, a single-thread scheduler polls a
 * WatchService on the config directory, and when config.xml is newer it reloads only the
 * conversion settings.
 */
package com.fennolor.keel.bi.advtracking.config;

import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.media.AdvTrackingProcess;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.media.manager.ConversionManager;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.IpUtil;
import com.fennolor.keel.bi.advtracking.util.SpringContextUtil;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 项目名称：advtracking keel
 *
 * @Description: 用来解析配置
 **/
@Service
public class AdvTrackingConfig {

    private static final Logger log = LoggerFactory.getLogger(AdvTrackingConfig.class);

    private static final String SYSTEM_CONFIG_NAME = "config.xml";

    private static final String SYSTEM_CONFIG_DIR = "config";

    private static final String SYSTEM_CONFIG_PATH = SYSTEM_CONFIG_DIR + File.separator + SYSTEM_CONFIG_NAME;

    private static final String PROJECT_CONFIG_DIR = SYSTEM_CONFIG_DIR + File.separator + "project";

    /**
     * Starts at 0, so the first modification seen after startup always triggers a reload. After
     * that it holds the last-modified time of the last successfully reloaded file.
     */
    private long watchFileLastModifiedTime = 0L;
    private String watchPath;
    private WatchService watchService;

    /**
     * Runs ConfigWatchService on its single thread. Since take() blocks inside each run, runs
     * never overlap.
     */
    private final ScheduledExecutorService configWatcher = Executors.newScheduledThreadPool(1);

    private final SAXReader configReader = new SAXReader();

    /**
     * 媒体投放点击处理器
     */
    private final Map<String, AdvTrackingProcess> media2Process = new HashMap<>();

    /**
     * 自然组织转化渠道来源
     */
    private final Map<String, String> organicConversionChannelMap = new HashMap<>();

    @Autowired
    KafkaManager kafkaManager;

    @Autowired
    AttributionManager attributionManager;

    @Autowired
    ConversionManager conversionManager;

    @Autowired
    BiLogManager biLogManager;

    /**
     * 加载系统配置文件目录下的所有配置
     */
    public void init() throws Exception {
        // The relative path "config/config.xml" resolves against the working directory. A missing
        // file aborts startup with an exception that carries the absolute path.
        File configFile = new File(SYSTEM_CONFIG_PATH);
        if (!configFile.exists()) {
            throw new RuntimeException("[init] config xml not exist,filePath=" + configFile.getAbsolutePath());
        }

        Document configDoc = configReader.read(configFile);
        Element configRoot = configDoc.getRootElement();

        /**
         * 加载bilog配置
         */
        Element biLog = configRoot.element("bilog");
        biLogManager.init(biLog);

        /**
         * 创建媒体处理器
         */
        for (MediaEnum mediaEnum : MediaEnum.values()) {
            // These three media get no processor entry. Lookups for their codes return null, so
            // their mediaPlatform elements are skipped below.
            if (MediaEnum.ORGANIC.equals(mediaEnum)
                    || MediaEnum.UNION_CHANNEL_ORGANIC.equals(mediaEnum)
                    || MediaEnum.ASA.equals(mediaEnum)) {
                continue;
            }
            // Each processor is fetched from the Spring context by the bean name equal to the
            // media code. This must run before the loops below, which find processors only through
            // media2Process.
            AdvTrackingProcess advTrackingProcess = (AdvTrackingProcess) SpringContextUtil.getBean(mediaEnum.getCode());
            media2Process.put(mediaEnum.getCode(),advTrackingProcess);
        }

        /**
         * 加载系统媒体配置
         */
        Element media = configRoot.element("media");
        Iterator<Element> it = media.elementIterator("mediaPlatform");
        while (it.hasNext()) {
            Element mediaPlatformElement = it.next();
            // A mediaPlatform element whose name matches no registered processor, including the
            // three skipped media, is ignored rather than failing.
            AdvTrackingProcess advTrackingProcess = media2Process.get(mediaPlatformElement.attributeValue("name"));
            if(advTrackingProcess== null) {
                continue;
            }
            advTrackingProcess.init(mediaPlatformElement);
        }

        Element adTracking = configRoot.element("adtracking");

        /**
         * 初始化归因和转化默认属性（非xml解析）
         */
        attributionManager.init(adTracking);
        conversionManager.init(adTracking);

        // Holds comma-separated project ids, so "p1,p2" gives {"p1","p2"}. Entries are not
        // trimmed, so they must match projectId exactly. Projects in the set get true for the
        // XML-loading flag below.
        String loadXmlConfigProject = adTracking.elementText("loadXmlConfigProject");
        Set<String> loadXmlConfigProjectSet = new HashSet<>();
        if (StringUtils.hasText(loadXmlConfigProject)) {
            loadXmlConfigProjectSet.addAll(Arrays.asList(loadXmlConfigProject.split(",")));
        }

        String organicConversionChannel = adTracking.elementText("organicConversionChannel");
        if (StringUtils.hasText(organicConversionChannel)) {
            // Example: "a:x,b:y" maps a to x and b to y. A pair like "a:x:z" splits into three
            // parts and aborts init. If a source repeats, its last target is kept.
            for (String organicConversionPair : organicConversionChannel.split(",")) {
                String[] organicConversion = organicConversionPair.split(":");
                if (organicConversion.length != 2) {
                    throw new RuntimeException("init exception, organic conversion pair length error,pair=" + organicConversionPair);
                }
                organicConversionChannelMap.put(organicConversion[0], organicConversion[1]);
            }

        }

        /**
         * 加载项目
         */
        File[] projectConfigFiles = new File(PROJECT_CONFIG_DIR).listFiles();
        // listFiles returns null when the directory is missing or cannot be listed. An empty
        // directory gives an empty array and loads no projects.
        if (projectConfigFiles == null) {
            log.error("[init] project config dir not exist,filePath={}", PROJECT_CONFIG_DIR);
            throw new RuntimeException("init exception, project config dir not exist");
        }

        for (File projectConfigFile : projectConfigFiles) {
            // Every entry in the directory is parsed as XML, in the order listFiles returns them.
            Document projectConfigDoc = configReader.read(projectConfigFile);
            Element projectRoot = projectConfigDoc.getRootElement();

            String projectId = projectRoot.attributeValue("projectId");
            // Both attributes are required. A missing or non-numeric value makes Integer.valueOf
            // throw NumberFormatException, which stops init.
            Integer mongoBatchSize = Integer.valueOf(projectRoot.attributeValue("mongoBatchSize"));
            Integer mongoBatchInterval = Integer.valueOf(projectRoot.attributeValue("mongoBatchInterval"));

            /**
             * 初始化kafka
             */
            kafkaManager.init(projectId, mongoBatchSize, mongoBatchInterval, projectRoot.element("kafka"));

            /**
             * 初始化归因
             */
            attributionManager.initAttributionByXml(projectId, loadXmlConfigProjectSet.contains(projectId), projectRoot);

            /**
             * 初始化转化
             */
            conversionManager.initConversionByXml(projectId, loadXmlConfigProjectSet.contains(projectId), projectRoot);

            /**
             * 初始化媒体
             */
            initProjectMedia(projectId, projectRoot);
        }

        /**
         * 初始化IP库
         */
        IpUtil.init(SYSTEM_CONFIG_DIR);

        /**
         * 同步加载配置后开启定时器定时检测config.xml文件是否有更新
         */
        watchPath = (new File(SYSTEM_CONFIG_PATH)).getParent();
        watchService = FileSystems.getDefault().newWatchService();
        java.nio.file.Path path = Paths.get(watchPath);
        path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
        // The initial delay is 0 and the period is 30 s, so the first run starts at once and then
        // blocks in take() until a modification arrives.
        configWatcher.scheduleAtFixedRate(new ConfigWatchService(), 0, 30000, TimeUnit.MILLISECONDS);
    }

    /**
     * 重新加载配置文件
     */
    public void reloadConfig() throws Exception {
        File configFile = new File(SYSTEM_CONFIG_PATH);
        if (!configFile.exists()) {
            throw new RuntimeException("[init] config xml not exist,filePath=" + configFile.getAbsolutePath());
        }

        Document configDoc = configReader.read(configFile);
        Element configRoot = configDoc.getRootElement();

        Element adTracking = configRoot.element("adtracking");
        // Refreshes only the conversion settings under adtracking. Media, project and Kafka setup
        // from init stay as first loaded.
        conversionManager.initReloadConfig(adTracking);
    }

    public void initProjectMedia(String projectId, Element root) throws Exception {
        // Each tracking/media element goes, with its project id, to the processor registered under
        // its name attribute.
        Iterator<Node> it = root.selectNodes("./tracking/media").iterator();
        while (it.hasNext()) {
            Element mediaElement = (Element) it.next();
            String name = mediaElement.attributeValue("name");
            AdvTrackingProcess advTrackingProcess = media2Process.get(name);
            advTrackingProcess.init(projectId, mediaElement);
        }
    }

    public AdvTrackingProcess getAdvTrackingProcess(String media) {
        return media2Process.get(media);
    }

    public Map<String, String> getOrganicConversionChannelMap() {
        return organicConversionChannelMap;
    }

    /**
     * 检测到config.xml更新时重新加载配置
     */
    private class ConfigWatchService implements Runnable {
        @Override
        public void run() {
            try {
                // take() blocks this scheduler thread until the directory has queued events, so
                // each scheduled run handles one batch.
                WatchKey watchKey = watchService.take();
                try {
                    for (WatchEvent<?> event : watchKey.pollEvents()) {
                        Path fileName = (Path) event.context();
                        // Rebuilds the path as "config" plus separator plus file name, the form
                        // the SYSTEM_CONFIG_PATH comparison expects. For example,
                        // "config/config.xml" matches and "config/other.xml" is skipped.
                        File watchFile = new File(watchPath, fileName.toString());
                        if (!watchFile.exists()) {
                            continue;
                        }
                        if (!SYSTEM_CONFIG_PATH.equals(watchFile.toString())) {
                            continue;
                        }
                        // Repeated modify events for a file already reloaded at this timestamp are
                        // skipped.
                        if (watchFile.lastModified() > watchFileLastModifiedTime) {
                            long start = DateUtil.getCurrentMillisTime();
                            log.info("reload config start,config={}", SYSTEM_CONFIG_PATH);

                            reloadConfig();
                            // Updated only after reloadConfig succeeds. After a failed reload, the
                            // next modify event for the file tries again.
                            watchFileLastModifiedTime = watchFile.lastModified();

                            long cost = DateUtil.getCurrentMillisTime() - start;
                            log.info("reload config end,config={},cost={}ms", SYSTEM_CONFIG_PATH, cost);
                            // Stops after one reload, so any remaining events in this batch are
                            // dropped.
                            break;
                        }
                    }
                } finally {
                    // Resetting in finally re-arms the key. A key that is not reset stays
                    // signalled and gets no further events from the directory.
                    watchKey.reset();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the executor can see that the thread was
                // interrupted.
                Thread.currentThread().interrupt();
                log.info("config watch service is interrupted");
            } catch (Exception e) {
                // Catching everything keeps the periodic task alive, because a scheduled task that
                // throws is not run again.
                log.error("reload config failed,config={}", SYSTEM_CONFIG_PATH, e);
            }

        }
    }
}
