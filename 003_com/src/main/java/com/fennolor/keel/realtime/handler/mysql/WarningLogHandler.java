package com.fennolor.keel.realtime.handler.mysql;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * xxxwarning预警日志数据处理，每个日志类型一张表(realtime_xxxwarning)
 *
 */
public class WarningLogHandler extends MySQLLogHandler {

    private final String tableName;

    public WarningLogHandler(String logType) {
        // For example, moneywarning goes to realtime_moneywarning.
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
        // The nine placeholders take the values in the order formatRealTimeLog returns them.
        return "insert into " + getRealTimeLogTableName() + " (logtime,eventtime,platform,serverid,channelid,userid,roleid,content,logday) values (?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fields) {
        // Always true, so every warning record passes to insert.
        return true;
    }

    /**
     * The common server-log positions go into their own columns; the warning's own fields differ
     * per type, so the whole line is kept in content.
     */
    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fields) {
        int logTimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        // Only logtime comes from the manager, as a 1-based index; the other columns use fixed
        // positions.
        String logTime = fields.get(logTimeIndex - 1);
        String logDay = logTime.split(" ")[0].replaceAll("-", "");
        // The positions are 0-based: 6 platform, 7 channel, 9 server, 10 eventtime, 14 user, 15
        // role. A line with fewer than 16 fields throws IndexOutOfBoundsException.
        String platform = fields.get(6);
        String channelId = fields.get(7);
        String serverId = fields.get(9);
        String eventTime = fields.get(10);
        String userId = fields.get(14);
        String roleId = fields.get(15);
        // The order must match the column list of getMySQLPreparedStatement.
        return new ArrayList<>(Arrays.asList(logTime, eventTime, platform, serverId, channelId, userId, roleId, String.join("|", fields), logDay));
    }

}
