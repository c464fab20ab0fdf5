/*
 * Loads the log4j2 configuration from config/log4j2.xml and exposes the named filterLogger and
 * offlineLogger loggers plus the root logger. init must run before any accessor is used, since the
 * fields stay null until then; RealTimeYSMain calls it first.
 */
package com.fennolor.keel.realtime;

import java.io.File;
import java.io.FileInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;

public class RealTimeLoggerManager {

  private static Logger filterLogger = null;
  private static Logger offlineLogger = null;
  private static Logger logger = null;

  public static void init() throws Exception {
    ConfigurationSource source = new ConfigurationSource(new FileInputStream(new File("config/log4j2.xml")));
    Configurator.initialize(null, source);
    filterLogger = LogManager.getLogger("filterLogger");
    offlineLogger = LogManager.getLogger("offlineLogger");
    logger = LogManager.getRootLogger();
  }

  public static Logger logger() {
    return logger;
  }

  public static Logger offlineLogger() {
    return offlineLogger;
  }

  public static Logger filterLogger() {
    return filterLogger;
  }
}
