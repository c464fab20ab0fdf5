package com.fennolor.keel.realtime.handler.mysql;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * auany_*日志数据处理，每个日志类型一张表(realtime_auany_xxx)
 *
 */
public class AuAnyLogHandler extends MySQLLogHandler {

    private final String tableName;

    public AuAnyLogHandler(String logType) {
        // For example, log type auany_createuser goes to realtime_auany_createuser.
        this.tableName = "realtime_" + logType;
    }

    @Override
    public String getRealTimeLogTableName() {
        return tableName;
    }

    /**
     * 返回MySQL的PreparedStatement语句
     *
     * @return
     */
    @Override
    public String getMySQLPreparedStatement() {
        // The four placeholders take the values in the order formatRealTimeLog returns them.
        return "insert into " + getRealTimeLogTableName() + " (logtime,logid,content,dt) values (?,?,?,?)";
    }

    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fields) {
        // Always true, so every auany record passes to insert.
        return true;
    }

    /**
     * auany lines skip the platform and channel mapping, so the whole line is kept in content;
     * dt is the logtime day as yyyymmdd, which the purge compares against.
     */
    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fields) {
        int logTimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        int logIdIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logid");
        // The manager's index is used as 1-based, hence the minus 1.
        String logTime = fields.get(logTimeIndex - 1);
        String logId = fields.get(logIdIndex - 1);
        // The part before the first space with dashes removed, so a "yyyy-MM-dd HH:mm:ss" logtime
        // gives yyyyMMdd.
        String dt = logTime.split(" ")[0].replaceAll("-", "");
        // content is the whole line rejoined with "|".
        return new ArrayList<>(Arrays.asList(logTime, logId, String.join("|", fields), dt));
    }

}
