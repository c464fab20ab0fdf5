/*
 * Process entry point: it initializes logging, configuration, clients and the log handler manager
 * in order, registers a shutdown hook that stops streaming and sinks, then starts the stream
 * manager.
 */
package com.fennolor.keel.realtime;

import com.fennolor.keel.realtime.db.HikariCPDataSource;

public class RealTimeYSMain {

  public static void main(String[] args) throws Exception {
    //启动加载kafka等配置信息
    init();

    // The hook stops the stream manager before the handler manager, so the sinks stop after input
    // has been halted.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        exit();
      } catch (InterruptedException e) {
        RealTimeLoggerManager.logger().info("RealTimeYSMain.main@shutdown failed", e);
      }
    }));

    //启动realtime服务
    KStreamManager.getInstance().start();
    RealTimeLoggerManager.logger().info("RealTimeYSMain.main@realtime start success");
  }

  /**
   * Logging is initialized first so later failures can be logged. Database or Kudu clients are set
   * up only when their sink is enabled, and the handler manager runs last. Any failure is logged
   * and rethrown, ending main.
   */
  private static void init() throws Exception {
    try {
      RealTimeLoggerManager.init();
      Config.init();

      RedisClientManager.getInstance().init();

      KStreamManager.init();

      if (Config.getInstance().isSinkMysqlOpen()) {
        MybatisClientManager.getInstance().init();
        HikariCPDataSource.getInstance().init();
      }
      if (Config.getInstance().isSinkKuduOpen()) {
        KuduClientManager.getInstance().init();
      }

      RealTimeLogHandlerManager.getInstance().init();
    } catch (Exception e) {
      RealTimeLoggerManager.logger().error("RealTimeYSMain.init@init exception", e);
      throw e;
    }
  }

  private static void exit() throws InterruptedException {
    KStreamManager.getInstance().stop();
    RealTimeLogHandlerManager.getInstance().stop();
    // Keeps the shutdown hook, and so JVM exit, waiting 30 seconds after both stops return.
    Thread.sleep(30000);
  }

}
