/*
 * Turns a role-logout log record into the fourteen values of an insert into realtime_rolelogout.
 * formatRealTimeLog reads the logtime position from RealTimeLogHandlerManager and every other
 * value from a fixed position, distinctRealTimeLog returns true for every record, and the
 * inherited addMySQLPreparedStatement binds the list to placeholders 1 to 14 in order.
 */
package com.fennolor.keel.realtime.handler.mysql;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 玩家下线登出日志数据处理
 *
 */
public class RoleLogoutLogHandler extends MySQLLogHandler {

    private static final String TABLE_NAME = "realtime_rolelogout";

    /**
     * 当前玩家下线登出日志表名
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
        return "insert into " + getRealTimeLogTableName() + " (logtime,eventtime,platform,serverid,channelid,deviceid,userid,roleid,rolelevel,totalcash,viplevel,playtime,loginip,logday) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * 当前玩家下线登出日志数据是否需要去重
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
     * 格式化当前玩家下线登出日志数据
     *
     * @param logType
     * @param fields
     * @return
     */
    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fields) {
        // getFieldIndex gives a position the code treats as one-based; a result of 0 would make
        // get(-1) throw.
        int logTimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        String logTime = fields.get(logTimeIndex - 1);
        String eventTime = fields.get(10);
        String platform = fields.get(6);
        String serverId = fields.get(9);
        String channelId = fields.get(7);
        String deviceId = fields.get(12);
        String userId = fields.get(14);
        String roleId = fields.get(15);
        String roleLevel = fields.get(16);
        String totalCash = fields.get(17);
        String vipLevel = fields.get(18);
        String playTime = fields.get(19);
        // Index 22 is the highest read, so fields must hold at least 23 entries; positions 20 and
        // 21 are not used.
        String loginIp = fields.get(22);
        String logDay = logTime.split(" ")[0].replaceAll("-", "");
        // The order must follow the column list of getMySQLPreparedStatement exactly, since values
        // are bound by position, not by name.
        return new ArrayList<>(Arrays.asList(logTime, eventTime, platform, serverId, channelId, deviceId, userId, roleId, roleLevel, totalCash, vipLevel, playTime, loginIp, logDay));
    }


}
