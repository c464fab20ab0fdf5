/*
 * Maps a role-creation log record onto a ten-column insert into realtime_rolecreate:
 * formatRealTimeLog picks fields by fixed position and derives logDay from logtime,
 * distinctRealTimeLog returns true for every record, and the inherited addMySQLPreparedStatement
 * binds the list to the placeholders in order.
 */
package com.fennolor.keel.realtime.handler.mysql;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 角色创建日志数据处理
 *
 */
public class RoleCreateLogHandler extends MySQLLogHandler {

    private static final String TABLE_NAME = "realtime_rolecreate";

    /**
     * 当前角色创建日志表名
     *
     * @return
     */
    @Override
    public String getRealTimeLogTableName() {
        return TABLE_NAME;
    }

    /**
     * 返回MySQL的PreparedStatement语句
     *
     * @return
     */
    @Override
    public String getMySQLPreparedStatement() {
        return "insert into " + getRealTimeLogTableName() + " (logtime,eventtime,platform,serverid,channelid,userid,roleid,rolename,logday,deviceid) values (?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * 角色创建日志数据是否需要去重
     *
     * @param logType
     * @param fields
     * @return
     */
    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fields) {
        return true;
    }

    /**
     * 格式化角色创建日志数据
     *
     * @param logType
     * @param fields
     * @return
     */
    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fields) {
        int logTimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        // The manager's position is treated as one-based; a result of 0 would make get(-1) throw.
        String logTime = fields.get(logTimeIndex - 1);
        // Same logDay rule as the other handlers: the date part before the first space, with
        // hyphens stripped.
        String logDay = logTime.split(" ")[0].replaceAll("-", "");
        String platform = fields.get(6);
        String serverId = fields.get(9);
        String channelId = fields.get(7);
        // Positions 14, 15 and 18 are read, so the record needs at least 19 fields.
        String userId = fields.get(14);
        String roleId = fields.get(15);
        String roleName = fields.get(18);
        String eventTime = fields.get(10);
        String deviceId = fields.get(12);
        // logDay sits ninth and deviceId tenth, matching the column list, which places logday
        // before deviceid.
        return new ArrayList<>(Arrays.asList(logTime, eventTime, platform, serverId, channelId, userId, roleId, roleName, logDay, deviceId));
    }

}
