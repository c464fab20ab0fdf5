/*
 * Formats rows for the addcash_kudu table without any deduplication: every row passes
 * distinctRealTimeLog. formatRealTimeLog reorders the row in place so it starts with the day and
 * the log id. No timezone expansion is done, so convertLogTime returns an empty list.
 */
package com.fennolor.keel.realtime.handler.kudu;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;

import java.util.Collections;
import java.util.List;

/***
 *
 * 充值流水
 *
 * */
public class AddcashLogHandler implements KuduLogHandler
{

    private static final String TABLE_NAME = "addcash_kudu";

    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fields)
    {
        return true;
    }

    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fields)
    {
        int logTimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        String logTime = fields.get(logTimeIndex - 1);
        String dt = logTime.split(" ")[0];
        int logIdIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logid");
        // The logtime is read before the log id is removed, so its 1-based index still matches.
        // For example, [a, id, t] with logid at 2 and logtime at 3 becomes [dt, id, a, t].
        String logId = fields.remove(logIdIndex - 1);
        fields.add(0, logId);
        fields.add(0, dt);
        return fields;
    }

    @Override
    public String getRealTimeLogTableName()
    {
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
