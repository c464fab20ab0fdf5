/*
 * Formats ad in-app event rows for the inappevent_kudu table and keeps only the first row per
 * identity per day. distinctRealTimeLog records a concatenation of fixed-position fields in a
 * day-keyed Redis set and passes a row only if that value was not yet in the set.
 * formatRealTimeLog then moves the log id to the front and puts the day before it. There is no
 * timezone expansion.
 */
package com.fennolor.keel.realtime.handler.kudu;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;
import com.fennolor.keel.realtime.RedisClientManager;

import java.util.Collections;
import java.util.List;

/***
 *
 * 广告Inapp事件数据格式转化
 *
 * */
public class InAppEventLogHandler implements KuduLogHandler {

    private static final String TABLE_NAME = "inappevent_kudu";
    private static final String REDIS_ACTIVE_KEY = "_inappevent_ads";

    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fields) {
        // 申明数据变量
        int logTimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        String logTime = fields.get(logTimeIndex - 1);
        String logDay = logTime.split(" ")[0].replaceAll("-", "");
        //tracker
        String tracker = fields.get(15);
        //appid
        String appId = fields.get(14);
        //platform
        String platform = fields.get(6);
        //country
        String country = fields.get(9);
        //adid
        String adid = fields.get(7);
        //site_id
        String siteId = fields.get(12);
        //af_channel
        String afChannel = fields.get(12);
        // redis存储用户信息
        String redisValue = tracker + appId + platform + country + adid + siteId + afChannel;
        // Key is the logtime's day as yyyyMMdd, then the Redis save key, then the suffix. The
        // value concatenates fields read at fixed 0-based positions with no separator.
        String redisKey = logDay + "_"  + RedisClientManager.getInstance().getRedisSaveKey() + REDIS_ACTIVE_KEY;
        // A new value is added and the row passes; a value already present for that day drops the
        // row.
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
        int logIdIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logid");
        String logId = fields.remove(logIdIndex - 1);
        fields.add(0, logId);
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
