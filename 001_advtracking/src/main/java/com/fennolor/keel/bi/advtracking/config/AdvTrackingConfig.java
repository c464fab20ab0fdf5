/*
 * Loads startup configuration from config/config.xml, resolved against the working directory, and
 * initialises the log, app and IP helpers in a fixed order. The file is parsed once with external
 * entities and external DTD loading turned off. The bilog element goes to BiLogManager, then
 * AppManager and IpUtil initialise. IpUtil receives the config directory rather than a parsed
 * element.
 */
package com.fennolor.keel.bi.advtracking.config;

import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.manager.AppManager;
import com.fennolor.keel.bi.advtracking.util.IpUtil;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * System Configure Handler
 */
@Service
public class AdvTrackingConfig {
    private final static Logger log = LoggerFactory.getLogger(AdvTrackingConfig.class);
    private static final String SYSTEM_CONFIG_NAME = "config.xml";
    private static final String SYSTEM_CONFIG_DIR = "config";
    private static final String SYSTEM_CONFIG_PATH = SYSTEM_CONFIG_DIR + File.separator + SYSTEM_CONFIG_NAME;

    private final SAXReader configReader = new SAXReader();

    @Autowired
    AppManager appManager;

    @Autowired
    BiLogManager biLogManager;

    /**
     * 初始化配置
     */
    public void init() throws Exception {
        /*--------------------config.xml---------------------*/
        //读取初始化配置
        File configFile = new File(SYSTEM_CONFIG_PATH);
        // Missing configuration is fatal here and aborts startup, rather than continuing with
        // defaults.
        if (!configFile.exists()) {
            throw new RuntimeException("[init] config xml not exist,filePath=" + configFile.getAbsolutePath());
        }

        //禁止解析外部实体
        configReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // These features must be set before read. Otherwise the document could pull in external
        // files or DTDs while it is parsed.
        configReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        configReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document configDoc = configReader.read(configFile);
        Element configRoot = configDoc.getRootElement();

        // Only the bilog child of the root element is passed on, and AppManager and IpUtil read
        // nothing from this document.
        Element biLog = configRoot.element("bilog");
        biLogManager.init(biLog);

        appManager.init();

        IpUtil.init(SYSTEM_CONFIG_DIR);
    }
}
