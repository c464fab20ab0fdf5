/*
 * Formats rows for the downloaderstep_kudu table, with every row passing distinctRealTimeLog and
 * no timezone expansion. formatRealTimeLog reads the day from logtime, then removes the gameid and
 * logid fields and puts them back at the front, giving a row that begins dt, gameid value, logid
 * value.
 */
package com.fennolor.keel.realtime.handler.kudu;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;

import java.util.Collections;
import java.util.List;

/***
 *
 * 下载步骤日志处理
 *
 * */
public class DownloaderStepHandler implements KuduLogHandler {
    
    private static final String TABLE_NAME = "downloaderstep_kudu";

    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fields) {
        return true;
    }

    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fields) {
        int logTimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        String logTime = fields.get(logTimeIndex - 1);
        String dt = logTime.split(" ")[0];

        // 取出projectId, 最终放在dt之后、logId之前
        int projectIdIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "gameid");
        // Traced example with logid at 1-based 1, gameid at 3 and logtime at 4 in [id, x, g, t]:
        // removing index 2 leaves [id, x, t], removing index 0 leaves [x, t], and the three
        // inserts give [dt, g, id, x, t].
        String projectId = fields.remove(projectIdIndex - 1);

        int logIdIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logid");
        String logId = fields.remove(logIdIndex - 1);

        fields.add(0, logId);
        fields.add(0, projectId);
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
