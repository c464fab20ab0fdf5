/*
 * Counts active users from client step-report logs into realtime_activeuser. The distinct check
 * first drops step codes outside the configured set. It then dedupes once per configured timezone:
 * each zone's day comes from receive time, and the value goes into a Redis set keyed by day, zone
 * and save key. The record passes if any zone saw it for the first time. Formatting rebuilds
 * logtime from receive time in the first configured zone, and its output order matches the
 * nine-column insert.
 */
package com.fennolor.keel.realtime.handler.mysql;

import com.fennolor.keel.realtime.Config;
import com.fennolor.keel.realtime.RedisClientManager;
import com.fennolor.keel.realtime.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActiveClientLogHandler extends MySQLLogHandler {

    private final static String TABLE_NAME = "realtime_activeuser";

    private final static String REDIS_ACTIVE_KEY = "_active_userid";

    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fieldsList) {

        String platform = fieldsList.get(6);
        String serverId = fieldsList.get(10);
        // Null, empty or "0" server ids become "-1". The change is also written back to position
        // 10, so later reads of that position, such as in formatRealTimeLog, see the same value as
        // the dedupe key.
        if(serverId==null||serverId.isEmpty()||"0".equals(serverId)) {
            serverId="-1";
            fieldsList.set(10, "-1");
        }
        String channelId = fieldsList.get(7);
        String deviceId = fieldsList.get(9);

        String userId = fieldsList.get(12);
        String stepCode = fieldsList.get(11);
        String loginIp = fieldsList.get(24);
        
        if(!Config.getInstance().containStepLogReportStepCode(stepCode)) {
            return false;
        }
 
        String redisValue;
        String allIpIntoMysql = Config.getInstance().getAllIpIntoMysql();
        // Only the exact string "true" adds the login ip to the value, so a known user on a new ip
        // counts as new.
        if(allIpIntoMysql != null && allIpIntoMysql.equals("true")){
            redisValue = platform + serverId + channelId + deviceId + userId + loginIp;
        } else{
            redisValue = platform + serverId + channelId + deviceId + userId;
        }
        
        // 按每个时区分别去重
    	String multiTimezone = Config.getInstance().getMultiTimezone();
        String timeZoneArray[] = multiTimezone.split(",");
		String eventTime = fieldsList.get(25); // receiveTime，秒级
		long timeStamp = Long.parseLong(eventTime);
		int checkRedisCount = 0 ;
		for (String timezone : timeZoneArray) {
			// Scaled to milliseconds for the formatter. Each timezone string must parse as an int,
			// or NumberFormatException escapes the check.
			String logday = DateUtils.formatTimeWithTimezone(timeStamp*1000, "yyyyMMdd", Integer.parseInt(timezone));
            String redisKey = logday+"_"+ timezone+"_"+RedisClientManager.getInstance().getRedisSaveKey() + REDIS_ACTIVE_KEY;
            // The loop never stops early, so every zone's set is updated even after one new entry
            // is found.
            if(!RedisClientManager.getInstance().isSetMember(redisKey, redisValue)) {
                RedisClientManager.getInstance().setSet(redisKey, redisValue);
                checkRedisCount++ ;
            }
		}
		// 全部的时区都检测过一遍才返回结果
		if (checkRedisCount ==0){
			return false;
		}else{
			return true;
		}
    }

    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fieldsList) {

        // 客户端单独处理  不使用默认上报时间,修改为承接服务时间
        String multiTimezone = Config.getInstance().getMultiTimezone();
        String timeZoneArray[] = multiTimezone.split(",");
        
        String eventTime = fieldsList.get(25); //将默认的receiveTime承接服务时间设置为logtime
        long  logTimeStamp = Long.parseLong(eventTime);

        // Only the first configured timezone shapes logtime and logday here, whichever zones the
        // distinct check used.
        String logtime = DateUtils.formatTimeWithTimezone(logTimeStamp*1000, "yyyy-MM-dd HH:mm:ss", Integer.parseInt(timeZoneArray[0]));

        String logday = logtime.split(" ")[0].replaceAll("-", "");
        String platform = fieldsList.get(6);
        String serverId = fieldsList.get(10);
        String channelId = fieldsList.get(7);
        String deviceId = fieldsList.get(9);
        String userId = fieldsList.get(12);
        String loginIp = fieldsList.get(24);

        // Order matches the columns of getMySQLPreparedStatement. eventtime carries the raw
        // receive-time string, and deviceId fills the deviceid column.
        return new ArrayList<String>(Arrays.asList(logtime, eventTime, platform, serverId, channelId, deviceId, userId, logday,loginIp));
    }

    @Override
    public String getRealTimeLogTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getMySQLPreparedStatement(){
        return "insert into "+TABLE_NAME+" (logtime,eventtime,platform,serverid,channelid,deviceid,userid,logday,loginip) values (?,?,?,?,?,?,?,?,?)";
    }
}
