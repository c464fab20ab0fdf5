/*
 * A command-line job that deletes old rows from a configured list of tables. main takes exactly
 * one argument, a day offset. It initialises logging, loads the comma-separated delete_tables
 * property from config/config.properties, initialises MyBatis, then runs deleteRealtimeLog. Each
 * table gets one delete of rows older than the computed day, and a failure on one table is logged
 * without stopping the rest.
 */
package com.fennolor.keel.realtime.cron;

import com.fennolor.keel.realtime.MybatisClientManager;
import com.fennolor.keel.realtime.RealTimeLoggerManager;
import com.fennolor.keel.realtime.utils.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class DeleteRealtimeData {
    private static final DeleteRealtimeData instance     = new DeleteRealtimeData();
    /**
     * Filled once by offlineInit before deleteRealtimeLog reads it. It stays empty, so nothing is
     * deleted, when the property is missing or blank.
     */
    private static final List<String>       deleteTables = new LinkedList<>();

    public static DeleteRealtimeData getInstance() {
        return instance;
    }

    public void deleteRealtimeLog(int datePeriod) {
        String delDay = DateUtils.formatDate(DateUtils.getDateBeforeOrAfterDays(new Date(), datePeriod));
        // Removing the dashes turns the formatted cut-off date into a number that can be compared
        // with the numeric day columns.
        int logDay = Integer.parseInt(delDay.replaceAll("-", ""));

        for (String table : deleteTables) {
            long start = System.currentTimeMillis();
            int rows = 0;
            try {
                String sql = "";
                // Tables whose name contains auany keep their day in dt; all others use logday.
                if (table.contains("auany")){
                    sql = String.format("delete from %s where dt < %d", table, logDay);
                }else {
                    sql = String.format("delete from %s where logday < %d", table, logDay);
                }
                rows = MybatisClientManager.getInstance().deleteTableRecords(sql);
            } catch (Exception e) {
                RealTimeLoggerManager.offlineLogger().error(String.format("DeleteRealtimeData.deleteRealtimeLog@delete failed|table=%s|delete_day=%s",
                        table, delDay), e);
                // Skipping ahead means the success line is logged only for tables whose delete
                // returned.
                continue;
            }
            long cost = System.currentTimeMillis() - start;
            RealTimeLoggerManager.offlineLogger().info(String.format("DeleteRealtimeData.deleteRealtimeLog@delete success|table=%s|delete_day=%s|rows=%d|cost=%dms",
                    table, delDay, rows, cost));
        }
    }

    public static void main(String[] args) throws Exception {
        RealTimeLoggerManager.init();
        if (null != args && args.length == 1) {
            offlineInit();
            MybatisClientManager.getInstance().init();
            int days = Integer.parseInt(args[0]);
            getInstance().deleteRealtimeLog(days);
        } else {
            RealTimeLoggerManager.offlineLogger().info(String.format("DeleteRealtimeData.main@invalid params|args=%s", Arrays.toString(args)));
        }
    }

    private static void offlineInit() throws Exception {
        Properties properties = new Properties();
        FileInputStream fis = new FileInputStream(new File("config/config.properties"));
        properties.load(fis);
        String tableStr = properties.getProperty("delete_tables");
        if (tableStr != null && !tableStr.isEmpty()){
            // Names are split on commas without trimming, so spaces around a name stay part of the
            // table name.
            deleteTables.addAll(Arrays.asList(tableStr.split(",")));
        }
    }
}
