package com.fennolor.keel.realtime.db.sink;

import com.fennolor.keel.realtime.handler.LogHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 日志落库存储插件
 */
public interface Sink
{


    /***
     * @param logType 日志主题
     * @return 日志分析handler
     */
    LogHandler getLogHandler(String logType);

    /***
     * sink线程暴露出来的缓存map
     * @return 日志打包缓存容器
     */
    Map<Integer, Map<String, LinkedBlockingQueue<List<String>>>> getThread2Caches();

    /***
     * 入库
     * @param logHandler 日志分析handler
     * @param sinkLogs 入库打包数据
     */
    void sink(LogHandler logHandler, LinkedBlockingQueue<List<String>> sinkLogs);


}
