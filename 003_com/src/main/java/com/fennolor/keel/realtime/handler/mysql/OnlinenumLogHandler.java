/*
 * Maps one online-count log record onto a seven-column insert into realtime_onlinenum:
 * formatRealTimeLog reads the record's fields by fixed position, distinctRealTimeLog accepts every
 * record, and the inherited addMySQLPreparedStatement binds the resulting list to the placeholders
 * in order.
 */
package com.fennolor.keel.realtime.handler.mysql;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 在线人数日志数据处理
 *
 */
public class OnlinenumLogHandler extends MySQLLogHandler {

    private static final String TABLE_NAME = "realtime_onlinenum";

    /**
     * 当前在线人数日志表名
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
        return "insert into " + getRealTimeLogTableName() + " (logtime,eventtime,platform,serverid,channelid,num,logday) values (?,?,?,?,?,?,?)";
    }

    /**
     * 在线人数日志数据是否需要去重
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
     * 格式化在线人数日志数据
     *
     * @param logType
     * @param fields
     * @return
     */
    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fields) {
        int logTimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        // The position from getFieldIndex is treated as one-based, hence the minus one.
        String logTime = fields.get(logTimeIndex - 1);
        // logDay is the text before the first space with hyphens removed, so "YYYY-MM-DD hh:mm:ss"
        // becomes "YYYYMMDD".
        String logDay = logTime.split(" ")[0].replaceAll("-", "");
        String platform = fields.get(6);
        String serverId = fields.get(9);
        String channelId = fields.get(7);
        String onlineNum = fields.get(12);
        String eventTime = fields.get(10);
        // The order must match the column list of getMySQLPreparedStatement; fields needs at least
        // 13 entries or get throws IndexOutOfBoundsException.
        return new ArrayList<>(Arrays.asList(logTime, eventTime, platform, serverId, channelId, onlineNum, logDay));
    }

}
