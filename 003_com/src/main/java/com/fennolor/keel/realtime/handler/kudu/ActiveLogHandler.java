/*
 * Keeps one row per user identity per day for a Kudu table. distinctRealTimeLog lets a row through
 * only the first time its identity string enters a day-keyed Redis set. formatRealTimeLog reshapes
 * the row into ten columns ending with the raw event time. convertLogTime then strips that time
 * and expands the row into one row per configured timezone. When the multi-timezone setting is
 * present, deduplication uses per-timezone day keys computed from the event time rather than the
 * logtime's day.
 */
package com.fennolor.keel.realtime.handler.kudu;

import com.fennolor.keel.realtime.Config;
import com.fennolor.keel.realtime.RealTimeLogHandlerManager;
import com.fennolor.keel.realtime.RedisClientManager;
import com.fennolor.keel.realtime.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ActiveLogHandler
 */
public class ActiveLogHandler implements KuduLogHandler {

    private static final String TABLE_NAME = "dayuseractive_kudu";
    private static final String REDIS_ACTIVE_KEY = "_active_userid_kudu";

    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fields) {

        // 申明数据变量
        int logTimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        // getFieldIndex is 1-based, while the other fields are read at fixed 0-based positions.
        String logTime = fields.get(logTimeIndex - 1);
        // Day part of the logtime with dashes removed, used as the Redis key prefix.
        String logDay = logTime.split(" ")[0].replaceAll("-", "");
        String platform = fields.get(6);
        String serverId = fields.get(9);
        String channelId = fields.get(7);
        String mac = fields.get(12);
        String userId = fields.get(14);

        String multiTimezone = Config.getInstance().getMultiTimezone();
        if (multiTimezone != null && !multiTimezone.trim().isEmpty() && !"".equals(multiTimezone)) {
            // Field 10 is an epoch time in seconds; it is scaled to milliseconds before
            // formatting.
            long eventTime = Long.parseLong(fields.get(10));
            String[] timeZoneArray = multiTimezone.split(",");
            int n = 0;
            for (String timezone : timeZoneArray) {
                // One set per timezone day, keyed as that zone's yyyyMMdd day, then the timezone,
                // then the save key and suffix. The row passes if it is new to at least one of
                // these sets, and it is added to every set that lacked it.
                String redisKey = DateUtils.formatTimeWithTimezone(eventTime * 1000, "yyyyMMdd", Integer.parseInt(timezone)) + "_" + timezone
                        + "_" + RedisClientManager.getInstance().getRedisSaveKey() + REDIS_ACTIVE_KEY;
                String redisValue = platform + serverId + channelId + mac + userId;

                if (!RedisClientManager.getInstance().isSetMember(redisKey, redisValue)) {
                    RedisClientManager.getInstance().setSet(redisKey, redisValue);
                    n++;
                }
            }

            return n >0;
        }

        // redis存储用户信息
        String redisKey = logDay + "_" + RedisClientManager.getInstance().getRedisSaveKey() + REDIS_ACTIVE_KEY;
        // Identity is the plain concatenation of the platform, server, channel, mac and user
        // fields, with no separator.
        String redisValue = platform + serverId + channelId + mac + userId;

        if (!RedisClientManager.getInstance().isSetMember(redisKey, redisValue)) {
            RedisClientManager.getInstance().setSet(redisKey, redisValue);
            return true;
        } else {
            return false;
        }


    }

    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fields) {
        int logTimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        String logTime = fields.get(logTimeIndex - 1);
        String dt = logTime.split(" ")[0];
        String eventTime = fields.get(10);
        String platform = fields.get(6);
        String serverId = fields.get(9);
        String channelId = fields.get(7);
        String mac = fields.get(12);
        String userId = fields.get(14);

        // Column order: dt, an empty slot that convertLogTime fills with the timezone, user, mac,
        // server, channel, platform, logtime, an empty column, and the raw event time.
        return new ArrayList<>(Arrays.asList(dt, "", userId, mac, serverId, channelId, platform, logTime, "", eventTime));
    }


    @Override
    public String getRealTimeLogTableName() {
        return TABLE_NAME;
    }

    @Override
    public boolean needMultiTimezone() {
        return true;
    }

    @Override
    public List<List<String>> convertLogTime(List<String> fields) {

        String[] timezoneList = Config.getInstance().getMultiTimezone().split(",");
        // Removing the trailing event time changes the list passed in and leaves rows of nine
        // columns.
        long eventTime = Long.parseLong(fields.remove(fields.size() - 1));
        List<List<String>> result = new ArrayList<>();

        // With one timezone the row keeps its original dt and logtime and only gets the timezone
        // in column 1.
        if (timezoneList.length == 1) {
            fields.set(1, timezoneList[0]);
            result.add(fields);
            return result;
        }

        for (String timezone : timezoneList) {
            // Each timezone gets its own copy with dt, timezone and logtime recomputed from the
            // event time, so two timezones yield two rows.
            List<String> timezoneFields = new ArrayList<>(fields);
            String logTime = DateUtils.formatTimeWithTimezone(eventTime * 1000, "yyyy-MM-dd HH:mm:ss", Integer.parseInt(timezone));
            String dt = logTime.split(" ")[0];
            timezoneFields.set(0, dt);
            timezoneFields.set(1, timezone);
            timezoneFields.set(7, logTime);
            result.add(timezoneFields);
        }

        return result;
    }

}
