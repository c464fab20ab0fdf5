/*
 * Final stream step that writes each record to the Kudu sink. It reads the log type and looks up
 * that type's Kudu handler. The handler may skip the record or format it, and one or more
 * formatted rows are then added to the sink. Failures are logged and the record is dropped;
 * nothing is rethrown.
 */
package com.fennolor.keel.realtime.kafka.stream;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;
import com.fennolor.keel.realtime.RealTimeLoggerManager;
import com.fennolor.keel.realtime.handler.kudu.KuduLogHandler;

import java.util.List;

import org.apache.kafka.streams.kstream.ForeachAction;

public class LogTransformKuduForeachAction implements ForeachAction<String, List<String>> {

    @Override
    public void apply(String key, List<String> value) {
        RealTimeLoggerManager.logger().debug("LogTransformKuduForeachAction.apply@consume log from kafka|log={}", value);
        try {
            int logTypeIndex = RealTimeLogHandlerManager.getInstance().getDefaultModelIndex("logtype");
            String logType = value.get(logTypeIndex - 1);
            // The cast expects the Kudu sink to return KuduLogHandler instances; a null handler
            // means this type is not stored.
            KuduLogHandler logHandler = (KuduLogHandler) RealTimeLogHandlerManager.getInstance().getKuduSink().getLogHandler(logType);
            if (logHandler == null) {
                return;
            }

            // A false result skips the record before any formatting.
            if (!logHandler.distinctRealTimeLog(logType, value)) {
                return;
            }
            List<String> result = logHandler.formatRealTimeLog(logType, value);
            RealTimeLoggerManager.logger().debug("LogTransformKuduForeachAction.apply@etl success|logType={}|log={}", logType, result);
            // When required, convertLogTime expands one formatted row into several, each added to
            // the sink separately.
            if (logHandler.needMultiTimezone()) {
                List<List<String>> multiRecord = logHandler.convertLogTime(result);
                for (List<String> record : multiRecord) {
                    RealTimeLogHandlerManager.getInstance().getKuduSink().addRealTimeLog(logType, record);
                }
            } else {
                RealTimeLogHandlerManager.getInstance().getKuduSink().addRealTimeLog(logType, result);
            }
        } catch (Exception e) {
            RealTimeLoggerManager.logger().error("LogTransformKuduForeachAction.apply@other exception|log={}", value, e);
        }
    }
}
