/*
 * Records the first qualifying step report per platform, server, channel and device each day into
 * realtime_steplogreport. The distinct check drops step codes outside the configured device-active
 * set. It then uses one Redis set per logtime day to pass each combination once. Formatting keeps
 * the raw event time and the log's own timezone alongside the usual fields.
 */
package com.fennolor.keel.realtime.handler.mysql;

import com.fennolor.keel.realtime.Config;
import com.fennolor.keel.realtime.RealTimeLogHandlerManager;
import com.fennolor.keel.realtime.RedisClientManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceActiveLogHandler extends MySQLLogHandler {

    private final static String REDIS_ACTIVE_KEY = "_steplogreport_userid";

    private final static String TABLE_NAME="realtime_steplogreport";

    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fieldsList) {
        int logtimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        String logtime = fieldsList.get(logtimeIndex-1);
        String logday = logtime.split(" ")[0].replaceAll("-", "");
        String platform = fieldsList.get(6);
        // In this layout serverid is at 10 and the device id at 9, the reverse of the active-user
        // layout.
        String serverid = fieldsList.get(10);
        String channelid = fieldsList.get(7);
        String mac = fieldsList.get(9);
        String stepcode = fieldsList.get(11);
        if(!Config.getInstance().containDeviceActiveStepCode(stepcode)) {
            return false;
        }
        // Only the logtime day partitions the key, with no per-timezone split. Its suffix differs
        // from the active-user suffix, so the two handlers never share a set.
        String redisKey =logday+"_"+RedisClientManager.getInstance().getRedisSaveKey() + REDIS_ACTIVE_KEY;
        String redisValue=platform+serverid+channelid+mac;
        // Check then add: the first sighting that day is stored and passes, and repeats return
        // false.
        if(!RedisClientManager.getInstance().isSetMember(redisKey,redisValue)) {
            RedisClientManager.getInstance().setSet(redisKey, redisValue);

            return true;
        }
        return false;
    }

    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fieldsList) {

        int logtimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        String logtime = fieldsList.get(logtimeIndex-1);
        String logday = logtime.split(" ")[0].replaceAll("-", "");
        String eventTime = fieldsList.get(1); //事件发生时间
        String dtimezone = fieldsList.get(2); //日志原始的时区
        String platform = fieldsList.get(6);
        String serverid = fieldsList.get(10);
        String channelid = fieldsList.get(7);
        String deviceid = fieldsList.get(9);
        String stepcode = fieldsList.get(11);
        String clientip = fieldsList.get(24);

        // Order matches the ten columns of getMySQLPreparedStatement, and deviceid comes from
        // position 9.
        return new ArrayList<String>(Arrays.asList(logtime, eventTime, dtimezone, platform, serverid, channelid,deviceid,stepcode,logday,clientip));
    }

    @Override
    public String getRealTimeLogTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getMySQLPreparedStatement(){
        return "insert into "+TABLE_NAME+" (logtime,eventtime,dtimezone,platform,serverid,channelid,deviceid,stepcode,logday,clientip) values (?,?,?,?,?,?,?,?,?,?)";
    }
}
