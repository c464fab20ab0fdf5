/*
 * Passes click logs to zlclick_kudu only the first time each combination of media, account,
 * campaign, ad group and creative appears on a given day. It uses a per-day Redis set through
 * RedisClientManager as the seen-before record. Kept records are reordered in place with the date
 * and logid in front. No timezone expansion happens.
 */
package com.fennolor.keel.realtime.handler.kudu;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;
import com.fennolor.keel.realtime.RedisClientManager;

import java.util.Collections;
import java.util.List;

public class ZlclickLogHandler implements KuduLogHandler {

    /**
     * Suffix of the per-day key, built as day, underscore, the configured save key, then this
     * suffix.
     */
    final String REDIS_ACTIVE_KEY = "_zlclick_kudu";

    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fieldsList) {
        int logTimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        String logTime = fieldsList.get(logTimeIndex-1);
        // Stripping the dashes turns the date part of a yyyy-MM-dd HH:mm:ss logtime into yyyyMMdd
        // for the key.
        String logday = logTime.split(" ")[0].replaceAll("-", "");
        String media = fieldsList.get(7);
        String accountid = fieldsList.get(10);
        String campaignid = fieldsList.get(11);
        String adgroupid = fieldsList.get(13);
        String creativeid = fieldsList.get(15);

        String redisKey = logday+"_"+RedisClientManager.getInstance().getRedisSaveKey()+REDIS_ACTIVE_KEY;
        String redisValue = media + accountid + campaignid + adgroupid + creativeid;
        // Check then add: a value already in that day's set returns false. The first sighting is
        // stored and returns true, so a new day starts a fresh set.
        if(!RedisClientManager.getInstance().isSetMember(redisKey, redisValue)) {
            RedisClientManager.getInstance().setSet(redisKey, redisValue);
            return true;
        }
        return false;
    }

    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fieldsList) {
        // 实时
        int logtimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        String logtime = fieldsList.get(logtimeIndex-1);
        String dt = logtime.split(" ")[0];
        //获取logid并移除(logid放到最前面)
        int logidIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logid");
        // Formatting runs on the same list the distinct check read. Removing logid shifts later
        // fields, so any fixed-position read must happen before this point.
        String logid = fieldsList.remove(logidIndex-1);
        fieldsList.add(0, logid);
        fieldsList.add(0, dt);
        return fieldsList;
    }

    @Override
    public String getRealTimeLogTableName() {
        return "zlclick_kudu";
    }

    @Override
    public boolean needMultiTimezone() {
        return false;
    }

    @Override
    public List<List<String>> convertLogTime(List<String> args) {
        return Collections.emptyList();
    }
}
