/*
 * Static helpers that parse and format dates, shift dates by days, and map a server id to a
 * timezone offset from Config's multi-timezone setting. An offset from getTimeZone can be passed
 * to formatTimeWithTimezone, which turns it into a GMT zone through getGMTTimezone. Parse failures
 * are logged and answered with a fallback value.
 */
package com.fennolor.keel.realtime.utils;

import com.fennolor.keel.realtime.Config;
import com.fennolor.keel.realtime.RealTimeLoggerManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYY_MM_DD_HMS = "yyyy-MM-dd HH:mm:ss";

    /**
     * An unparseable string is logged and the current time returned, so failure looks like a real
     * timestamp.
     */
    public static long getTimes(String times) {
        try {
            // A new formatter per call, since SimpleDateFormat is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.parse(times).getTime();
        } catch (ParseException pe) {
            RealTimeLoggerManager.logger().error("parse time format failed|time:" + times);
        }
        return System.currentTimeMillis();
    }

    /**
     * True only when the text splits on spaces into exactly two parts and the first equals today
     * in the system zone; a non-ISO date part makes LocalDate.parse throw.
     */
    public static boolean isToday(String datetime) {
        String[] logTimeStr = datetime.split(" ");
        if (logTimeStr.length != 2) {
            return false;
        }
        String dateStr = logTimeStr[0];
        LocalDate today = LocalDate.now();
        LocalDate date = LocalDate.parse(dateStr);
        return today.equals(date);
    }

    public static String formatDate(Date date) {
        return formatDate(date, YYYY_MM_DD);
    }

    public static String formatDate(Date date, String pattern) {
        String strDate = null;
        if (date != null) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            strDate = format.format(date);
        }

        return strDate;
    }

    public static String formatTimeWithTimezone(long timestamp, String pattern, int timezone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(getGMTTimezone(timezone));
        return format.format(new Date(timestamp));
    }

    public static TimeZone getGMTTimezone(int timezone) {
        // The minus sign is already in a negative number: 8 gives GMT+8, -5 gives GMT-5.
        return TimeZone.getTimeZone("GMT" + (timezone < 0 ? timezone : "+" + timezone));
    }

    // timezone有可能是多个，要能识别每个时区的serverid范围
    public static int getTimeZone(int serverid) {
        int timezone;
        int defaultTimezone = 108;
        String timezoneServers = Config.getInstance().getMultiTimezone();
        if (timezoneServers == null || timezoneServers.trim().isEmpty() || "".equals(timezoneServers)) {
            return defaultTimezone;
        }

        // Entries read offset:min-max with inclusive bounds and the first match wins: for
        // "8:1-100,9:101-200", server 150 returns 9; a malformed entry throws.
        String[] timezoneServerArr = timezoneServers.split(",");
        for (String timezoneServer : timezoneServerArr) {
            timezone = Integer.parseInt(timezoneServer.split(":")[0]);
            int minServerId = Integer.parseInt(timezoneServer.split(":")[1].split("-")[0]);
            int maxServerId = Integer.parseInt(timezoneServer.split(":")[1].split("-")[1]);
            if (serverid >= minServerId && serverid <= maxServerId) {
                return timezone;
            }
        }

        return defaultTimezone;
    }

    /**
     * Null, blank or unparseable input gives null, the last after logging.
     */
    public static Date getDay(String day) {
        if (null == day || day.trim().isEmpty()) {
            return null;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        try {
            return simpleDateFormat.parse(day);
        } catch (ParseException e) {
            RealTimeLoggerManager.logger().error("getDay,parse time format failed|day:" + day);
        }
        return null;
    }

    public static Date getDateBeforeOrAfterDays(Date date, int days) {
        Calendar now = Calendar.getInstance();
        now.setTime(date);
        // Calendar is lenient, so day 30 of a 31-day month plus 5 rolls to day 4 of the next
        // month; negative days move backward.
        now.set(Calendar.DATE, now.get(Calendar.DATE) + days);
        return now.getTime();
    }
}
