/*
 * Turns userlogin, userheartbeat and other log types into realtime_activeuser rows, with the same
 * insert as the client active handler. Dedupe has two modes. With no multi-timezone setting, one
 * Redis set per logtime day is used. Otherwise there is one set per configured zone, keyed by the
 * day of eventtime in that zone, and the record passes if any zone saw it first. Formatting keeps
 * logtime as received and picks the login ip position by log type.
 */
package com.fennolor.keel.realtime.handler.mysql;

import com.fennolor.keel.realtime.Config;
import com.fennolor.keel.realtime.RealTimeLogHandlerManager;
import com.fennolor.keel.realtime.RedisClientManager;
import com.fennolor.keel.realtime.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActiveLogHandler extends MySQLLogHandler {

    private final static String TABLE_NAME = "realtime_activeuser";

    private final static String REDIS_ACTIVE_KEY = "_active_userid";

    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fieldsList) {
        int logtimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        String logtime = fieldsList.get(logtimeIndex-1);
        String logday = logtime.split(" ")[0].replaceAll("-", "");
        String platform = fieldsList.get(6);
        // This layout puts serverid at 9 and eventtime at 10, unlike the client step-report
        // layout.
        String serverid = fieldsList.get(9);
        String channelid = fieldsList.get(7);
        String mac = fieldsList.get(12);
        String userid = fieldsList.get(14);
        String loginIp;
        // The ip position depends on log type: 17 for userheartbeat, 15 for userlogin, and 16 for
        // any other type.
        if ("userheartbeat".equals(logType)) {
            loginIp = fieldsList.get(17);
        } else if ("userlogin".equals(logType)) {
            loginIp = fieldsList.get(15);
        } else {
            loginIp = fieldsList.get(16);
        }

        // 配置是否添加ip到Redis
        String redisValue;
        String allIpIntoMysql = Config.getInstance().getAllIpIntoMysql();
        if(allIpIntoMysql != null && allIpIntoMysql.equals("true")){
            // Only the exact string "true" adds loginIp to the key. Otherwise a user seen on a new
            // ip that day still counts once.
            redisValue = platform + serverid + channelid + mac + userid + loginIp;
        } else{
            redisValue = platform + serverid + channelid + mac + userid;
        }
        
        // 加入多时区以后活跃用户的去重逻辑
        String multiTimezone = Config.getInstance().getMultiTimezone();
        //未配置多时区时按logtime的日期去重
        if(multiTimezone == null || multiTimezone.trim().isEmpty() || "".equals(multiTimezone)) {
            // This key has no timezone part, so its sets are separate from the per-timezone keys
            // used in the other mode.
            String redisKey =logday+"_"+RedisClientManager.getInstance().getRedisSaveKey() + REDIS_ACTIVE_KEY;
            if(!RedisClientManager.getInstance().isSetMember(redisKey, redisValue)) {
                RedisClientManager.getInstance().setSet(redisKey, redisValue);
                return true;
            }
            return false;
        }else {
        	// 配置了多时区时按每个时区分别去重
    		String eventTime = fieldsList.get(10);
    		// The value at position 10 is scaled by 1000 below as seconds. A non-numeric value
    		// throws NumberFormatException before any set is touched.
    		long timeStamp = Long.parseLong(eventTime);
    		String timeZoneArray[] = multiTimezone.split(",");
    		int checkRedisCount = 0 ;
    		for (String timezone : timeZoneArray) {
    			// Entries are not trimmed, so a space after a comma makes Integer.parseInt throw.
    			// Here the logtime day computed above plays no part.
    			String logday1 = DateUtils.formatTimeWithTimezone(timeStamp*1000, "yyyyMMdd", Integer.parseInt(timezone));
    			String redisKey1 = logday1+"_"+ timezone+"_"+RedisClientManager.getInstance().getRedisSaveKey()+ REDIS_ACTIVE_KEY;
				// Each zone is checked and updated without stopping early, so all zone sets stay
				// current.
				if(!RedisClientManager.getInstance().isSetMember(redisKey1, redisValue)) {
					RedisClientManager.getInstance().setSet(redisKey1, redisValue);
					checkRedisCount++ ;
				}
			}
    		// 全部的时区都检测过一遍才返回结果
    		if (checkRedisCount ==0){
    			// Reached only when every zone already held the value, for example when a second
    			// heartbeat arrives on the same day in all zones.
    			return false;
    		}else{
    			return true;
    		}
    		
        }
    }

    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fieldsList) {

        int logtimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        String logtime = fieldsList.get(logtimeIndex-1);
        String logday = logtime.split(" ")[0].replaceAll("-", "");

        String platform = fieldsList.get(6);
        String serverid = fieldsList.get(9);
        String channelid = fieldsList.get(7);
        String mac = fieldsList.get(12);
        String userid = fieldsList.get(14);
        // Same position 10 that the multi-timezone dedupe parses, passed through here as text.
        String eventTime = fieldsList.get(10);

        String loginIp;
        if ("userheartbeat".equals(logType)) {
            loginIp = fieldsList.get(17);
        } else if ("userlogin".equals(logType)) {
            loginIp = fieldsList.get(15);
        } else {
            loginIp = fieldsList.get(16);
        }

        // Order must match the insert's columns. mac fills the deviceid column, and logday is the
        // dash-free date of logtime.
        return new ArrayList<String>(Arrays.asList(logtime, eventTime, platform, serverid, channelid, mac, userid, logday,loginIp));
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
