/*
 * Formats rows for the adevent_kudu table and lets every row through distinctRealTimeLog.
 * formatRealTimeLog moves the log id to the front of the same list and puts the day before it.
 * There is no timezone expansion, so convertLogTime returns an empty list.
 */
package com.fennolor.keel.realtime.handler.kudu;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;

import java.util.Collections;
import java.util.List;

/***
 * 广告事件
 *
 * */
public class AdeventLogHandler implements KuduLogHandler {

    private static final String TABLE_NAME = "adevent_kudu";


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
        // The logtime is read first, so removing the log id cannot shift it. For example, [a, b,
        // id, t] becomes [dt, id, a, b, t].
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
