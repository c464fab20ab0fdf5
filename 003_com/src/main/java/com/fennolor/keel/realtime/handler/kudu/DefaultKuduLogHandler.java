/*
 * Formats rows for a Kudu table named by the caller, with no deduplication and no timezone
 * expansion. formatRealTimeLog reorders the list in place to begin with the day and the log id,
 * and getRealTimeLogTableName appends "_kudu" to the constructor's name, so "foo" gives
 * "foo_kudu".
 */
package com.fennolor.keel.realtime.handler.kudu;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;

import java.util.Collections;
import java.util.List;

/***
 * 默认kudu日志处理
 *
 * */
public class DefaultKuduLogHandler implements KuduLogHandler {

    private final String tableName;

    public DefaultKuduLogHandler(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fields) {
        return true;
    }

    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fields) {
        int logTimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        String logTime = fields.get(logTimeIndex - 1);
        String dt = logTime.split(" ")[0];
        int logIdIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logid");
        // The logtime is read before the log id is removed, so its index refers to the original
        // layout. For example, [a, id, t] becomes [dt, id, a, t].
        String logId = fields.remove(logIdIndex - 1);
        fields.add(0, logId);
        fields.add(0, dt);
        return fields;
    }

    @Override
    public String getRealTimeLogTableName() {
        return tableName + "_kudu";
    }

    @Override
    public boolean needMultiTimezone() {
        return false;
    }

    @Override
    public List<List<String>> convertLogTime(List<String> fields) {
        return Collections.emptyList();
    }
}
