/*
 * Formats rows for the addeviceid_kudu table and lets every row through distinctRealTimeLog.
 * formatRealTimeLog reorders the given list in place so the day and then the log id lead it. There
 * is no timezone expansion, so convertLogTime returns an empty list.
 */
package com.fennolor.keel.realtime.handler.kudu;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;

import java.util.Collections;
import java.util.List;

/***
 *
 * 新增设备号
 *
 * */
public class AddeviceidLogHandler implements KuduLogHandler {

    private static final String TABLE_NAME = "addeviceid_kudu";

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
        // The day is taken from logtime before the log id is removed, so both 1-based indexes
        // refer to the original layout. For example, [id, a, t] becomes [dt, id, a, t].
        String logId = fields.remove(logIdIndex - 1);
        fields.add(0, logId);
        fields.add(0, dt);
        return fields;
    }

    @Override
    public String getRealTimeLogTableName() {
        return TABLE_NAME;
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
