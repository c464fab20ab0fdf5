/*
 * Same path as the Kudu action but for the MySQL sink, with one formatted row per record and no
 * time conversion: log type lookup, handler check, distinctRealTimeLog gate, formatting, then
 * addRealTimeLog. Exceptions are logged and the record is dropped.
 */
package com.fennolor.keel.realtime.kafka.stream;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;
import com.fennolor.keel.realtime.RealTimeLoggerManager;
import com.fennolor.keel.realtime.handler.LogHandler;

import java.util.List;

import org.apache.kafka.streams.kstream.ForeachAction;

public class LogTransformMysqlForeachAction implements ForeachAction<String, List<String>> {

    @Override
    public void apply(String key, List<String> value) {
        RealTimeLoggerManager.logger().debug("LogMysqlStoreForeachAction.apply@consume log from kafka|log={}", value);
        try {
            int logTypeIndex = RealTimeLogHandlerManager.getInstance().getDefaultModelIndex("logtype");
            // The logtype position is one-based, as elsewhere in the stream.
            String logType = value.get(logTypeIndex - 1);
            LogHandler logHandler = RealTimeLogHandlerManager.getInstance().getMysqlSink().getLogHandler(logType);
            // Log types with no MySQL handler are skipped.
            if (logHandler == null) {
                return;
            }
            if (!logHandler.distinctRealTimeLog(logType, value)) {
                return;
            }
            List<String> result = logHandler.formatRealTimeLog(logType, value);
            RealTimeLoggerManager.logger().debug("LogMysqlStoreForeachAction.apply@etl success|logType={}|log={}", logType, result);
            RealTimeLogHandlerManager.getInstance().getMysqlSink().addRealTimeLog(logType, result);
        } catch (Exception e) {
            RealTimeLoggerManager.logger().error("LogMysqlStoreForeachAction.apply@other exception|log={}", value, e);
        }
    }
}
