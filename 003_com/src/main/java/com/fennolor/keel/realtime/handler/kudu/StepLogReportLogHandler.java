/*
 * Builds daysteplogreport_kudu rows from step-report logs. It picks fixed positions into a new
 * list and gives each row a fresh snowflake id. Because needMultiTimezone is true,
 * formatRealTimeLog places eventtime last and leaves slot 1 empty. convertLogTime expects that
 * list, removes eventtime and fills slot 1. With more than one configured timezone, or with
 * enforcement on, it returns one copy per timezone with its own day, timezone and logtime.
 */
package com.fennolor.keel.realtime.handler.kudu;

import com.fennolor.keel.realtime.Config;
import com.fennolor.keel.realtime.RealTimeLogHandlerManager;
import com.fennolor.keel.realtime.utils.DateUtils;
import com.fennolor.keel.realtime.utils.SnowflakeIdWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StepLogReportLogHandler implements KuduLogHandler {

    private final static String TABLE_NAME = "daysteplogreport_kudu";

    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fieldsList) {
        return true;
    }

    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fieldsList) {
        // Only logtime is located by name; every other field below is read by fixed 0-based
        // position.
        int logtimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        String logtime = fieldsList.get(logtimeIndex-1);
        String dt = logtime.split(" ")[0];
        String eventtime = fieldsList.get(1);
        String platform = fieldsList.get(6);
        String channelid = fieldsList.get(7);
        String deviceid = fieldsList.get(9);
        String serverid = fieldsList.get(10);
        String stepcode = fieldsList.get(11);
        String userid = fieldsList.get(12);
        String roleid = fieldsList.get(13);
        String devicemodel = fieldsList.get(16);
        String clientip = fieldsList.get(24);
        Long id = SnowflakeIdWorker.getInstance().nextId();
        // This branch reads positions up to 37, so the record needs at least 38 fields when the
        // flag is on. Otherwise position 24 is the highest read.
        if(Config.getInstance().isDaysteplogreportAppendDevice()) {
            // 增加多个设备ID
            String oaid = fieldsList.get(27);
            String imei = fieldsList.get(28);
            String androidid = fieldsList.get(29);
            String idfa = fieldsList.get(32);
            String caid1 = fieldsList.get(36);
            String caid2 = fieldsList.get(37);
            // Layout: dt, an empty slot that convertLogTime fills with the timezone, the id,
            // logtime, identity fields, the constant "1", six extra device ids, then eventtime
            // last.
            return new ArrayList<String> (Arrays.asList(dt, "", String.valueOf(id), logtime, serverid, platform, channelid, deviceid, userid, roleid, stepcode, devicemodel, clientip,
                    "1", oaid, imei, androidid, idfa, caid1, caid2, eventtime));
        }
        // Same layout without the six device ids. eventtime is still last, which convertLogTime
        // relies on.
        return new ArrayList<String> (Arrays.asList(dt, "", String.valueOf(id), logtime, serverid, platform, channelid, deviceid, userid, roleid, stepcode, devicemodel, clientip, "1", eventtime));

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
    public List<List<String>> convertLogTime(List<String> fieldsList) {
        // 获取需要多时区转换的时区
        String multiTimezone = Config.getInstance().getMultiTimezone();
        // Entries are not trimmed, so a setting like "8, -5" makes Integer.parseInt throw on " -5"
        // below.
        String [] timezoneList = multiTimezone.split(",");
        // 获取用于转换的数据.最后一个字段是需要根据多时区转换的事件发生时间eventtime
        long time = Long.parseLong(fieldsList.remove(fieldsList.size()-1));
        List<List<String>> multiTuzList = new ArrayList<List<String>>();
        // 只有一个时区且没有强制使用多时区转换时，直接将该时区写入日志
        if(timezoneList.length == 1 && Config.getInstance().isMultiEnforced() == false ){
            // The original list is reused, and dt in slot 0 and logtime in slot 3 keep the values
            // taken from the record. Only slot 1 changes.
            fieldsList.set(1, timezoneList[0]);
            multiTuzList.add(fieldsList);
        }else {
            // 否则分别构造多个不同时区与logday的日志
            for (String tz : timezoneList) {
                // Each timezone gets its own copy so the slot updates below don't leak between
                // rows. For a setting of "8,-5" the result holds two rows that differ only in
                // slots 0, 1 and 3.
                List<String> listItem = new ArrayList<>(fieldsList);
                //构造logTime
                String logTime = DateUtils.formatTimeWithTimezone(time * 1000L, "yyyy-MM-dd HH:mm:ss", Integer.parseInt(tz));
                //截取logday
                String splitLogTime = logTime.split(" ")[0];
                //设置logday和logTime 和时区
                listItem.set(0, splitLogTime);
                listItem.set(1, tz);
                listItem.set(3, logTime);
                multiTuzList.add(listItem);
            }
        }
        return multiTuzList;
    }
}
