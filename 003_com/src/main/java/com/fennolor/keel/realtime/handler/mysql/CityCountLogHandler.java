/*
 * Writes every city-count log to realtime_citycount with no deduplication. It takes fixed
 * positions plus the logtime day in yyyyMMdd form.
 */
package com.fennolor.keel.realtime.handler.mysql;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CityCountLogHandler extends MySQLLogHandler {

    private final static String TABLE_NAME = "realtime_citycount";

    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fieldsList) {
        return true;
    }

    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fieldsList) {

        int logtimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        // The field index is 1-based, so one is subtracted. Position 13 is the highest fixed read,
        // so a record needs at least 14 fields.
        String logtime = fieldsList.get(logtimeIndex-1);
        String logday = logtime.split(" ")[0].replaceAll("-", "");

        String platform = fieldsList.get(6);
        String channelid = fieldsList.get(7);
        String serverid = fieldsList.get(9);
        String eventTime = fieldsList.get(10);
        String season = fieldsList.get(12);
        String citycount = fieldsList.get(13);


        // serverid comes before channelid here, matching the insert's column order rather than the
        // read order above.
        return new ArrayList<String>(Arrays.asList(logtime, eventTime, platform, serverid, channelid,season,citycount,logday));
    }

    @Override
    public String getRealTimeLogTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getMySQLPreparedStatement(){
        return "insert into "+TABLE_NAME+" (logtime,eventtime,platform,serverid,channelid,season,citycount,logday) values (?,?,?,?,?,?,?,?)";
    }
}
