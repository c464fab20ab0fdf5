/*
 * Converts between second and millisecond epoch timestamps, date strings and offsets, using shared
 * static formatters. Overloads that take no zone use the system default zone, or the offset in
 * force at the moment of the call. DateTimeFormatter instances are immutable. SimpleDateFormat
 * instances are not, which is why format locks the one passed in and getDate creates its own.
 */
package com.fennolor.keel.bi.advtracking.util;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * 时间工具类
 *
 */
public class DateUtil {

    /**
     * Durations in milliseconds. For example, DAY = 24 × 60 × 60 × 1000 = 86,400,000, and
     * THIRTY_DAY = 2,592,000,000, which fits in a long but not in an int.
     */
    public static final long MILLISECOND = 1;
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;
    public static final long WEEK = 7 * DAY;
    public static final long THIRTY_DAY = 30 * DAY;
    /**
     * Pattern "Z" prints an offset such as +0800. getSystemDefaultZone returns that form, and
     * ZoneOffset.of accepts it.
     */
    private final static String ZONE_FORMAT = "Z";
    private final static String DATE_FORMAT = "yyyy-MM-dd";
    private final static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final static String DATETIME_UTC_FORMAT = "yyyy-MM-dd'T'HH:mm'Z'";
    /**
     * "xxx" prints the offset with a colon, such as +08:00, and prints +00:00 rather than Z for
     * UTC.
     */
    private final static String GOOGLE_ZONE_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ssxxx";


    public final static SimpleDateFormat SDF_DATE;
    public static final SimpleDateFormat SDF_TIMESTAMP;
    public final static DateTimeFormatter DTF_ZONE;
    public final static DateTimeFormatter DTF_DATE;
    public final static DateTimeFormatter DTF_DATETIME;
    public final static DateTimeFormatter DTF_DATETIME_UTC;
    public final static DateTimeFormatter DTF_GOOGLE_CONVERSION;

    static {
        SDF_DATE = new SimpleDateFormat(DATE_FORMAT);
        SDF_TIMESTAMP = new SimpleDateFormat(DATETIME_FORMAT);
        DTF_ZONE = DateTimeFormatter.ofPattern(ZONE_FORMAT);
        DTF_DATE = DateTimeFormatter.ofPattern(DATE_FORMAT);
        DTF_DATETIME = DateTimeFormatter.ofPattern(DATETIME_FORMAT);
        DTF_DATETIME_UTC = DateTimeFormatter.ofPattern(DATETIME_UTC_FORMAT);
        DTF_GOOGLE_CONVERSION = DateTimeFormatter.ofPattern(GOOGLE_ZONE_DATETIME_FORMAT);
    }

    /**
     * 秒级时间戳转毫秒时间戳
     *
     * @param timestamp
     * @return
     */
    public static long secondToMillis(int timestamp) {
        // The multiplier 1000L widens the value to long before multiplying, so large second values
        // do not overflow an int. For example, 1733196824 becomes 1733196824000.
        return timestamp * 1000L;
    }

    /**
     * 毫秒时间戳转秒时间戳
     *
     * @param timestamp
     * @return
     */
    public static int millisToSeconds(long timestamp) {
        // Integer division truncates any leftover milliseconds, and the result fits an int only up
        // to 2147483647 seconds.
        return (int) (timestamp / 1000L);
    }

    /**
     * 获取当前时间戳
     *
     * @return
     */
    public static long getCurrentMillisTime() {
        return System.currentTimeMillis();
    }

    /**
     * 获取当前时间戳
     *
     * @return
     */
    public static int getCurrentSecondsTime() {
        return (int) (System.currentTimeMillis()/1000L);
    }
    /**
     * 获取当日时间字符串
     *
     * @return
     */
    public static String getToday() {
        // Uses today's date in the system default zone, printed in ISO form, for example
        // 2024-12-03.
        return LocalDate.now().toString();
    }

    /**
     * 获取系统默认的时区，例如：UTC+0800
     *
     * @return UTC+0800
     */
    public static String getUTCZone() {
        // For example, an offset of +0800 gives "UTC+0800", which ZoneId.of accepts as a
        // UTC-prefixed offset id.
        return "UTC" + DateUtil.getSystemDefaultZone();
    }

    /**
     * 获取系统默认时区偏移，例如：+0800
     *
     * @return +0800
     */
    public static String getSystemDefaultZone() {
        return ZonedDateTime.now()
                .format(DateUtil.DTF_ZONE);
    }

    /**
     * 日期字符串转date
     *
     * @param date yyyy-MM-dd
     * @return
     */
    public static Date getDate(String date) {
        try {
            // A new SimpleDateFormat is created on each call, so no shared state is used. Null or
            // unparsable input throws inside the try and comes back as null.
            return new SimpleDateFormat(DATE_FORMAT).parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    public static String format(String time, SimpleDateFormat sdf) {
        try {
            // Parses and reformats with the same shared instance, holding its lock because
            // SimpleDateFormat keeps mutable state. parse(String) ignores trailing text, so
            // "2023-01-01 12:23:33" with SDF_DATE gives "2023-01-01". Any failure gives null.
            synchronized (sdf) {
                long timestamp = sdf.parse(time)
                        .getTime();
                return sdf.format(timestamp);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取2个日期之间的天数（包含开始日）
     *
     * @param startDate yyyy-MM-dd
     * @param endDate   yyyy-MM-dd
     * @return
     */
    public static long getDayBetweenWithStart(String startDate, String endDate) {
        // Counts both ends. For example, 2024-01-07 to 2024-01-08 is 1 + 1 = 2.
        return getDayBetween(startDate, endDate) + 1;
    }

    /**
     * 获取2个日期之间的天数
     *
     * @param startDate yyyy-MM-dd
     * @param endDate   yyyy-MM-dd
     * @return
     */
    public static long getDayBetween(String startDate, String endDate) {
        LocalDate sdate = LocalDate.parse(startDate, DateUtil.DTF_DATE);
        LocalDate edate = LocalDate.parse(endDate, DateUtil.DTF_DATE);
        // Subtracts the epoch-day numbers, so an end before the start gives a negative result:
        // ("2024-01-08", "2024-01-07") gives -1. Text that does not match yyyy-MM-dd throws
        // DateTimeParseException.
        return edate.toEpochDay() - sdate.toEpochDay();
    }

    /**
     * 获取2个时间戳秒级 之间相差的秒数
     *
     * @param startTimestamp timestamp second
     * @param endTimestamp   timestamp second
     * @return
     */
    public static long getTimestampDiffSeconds(int startTimestamp, int endTimestamp) {
        // Both sides use UTC, so no offset changes the difference.
        return LocalDateTime.ofEpochSecond(startTimestamp, 0, ZoneOffset.UTC)
                .until(LocalDateTime.ofEpochSecond(endTimestamp, 0, ZoneOffset.UTC), ChronoUnit.SECONDS);
    }

    /**
     * 同区时间戳秒级转日期字串
     *
     * @param timestamp  秒级时间戳
     * @param timeZone   utc时区小时偏移
     * @param dtf        时间格式
     * @return 字符串表示的日期
     */
    public static String zoneFormat(int timestamp, int timeZone, DateTimeFormatter dtf) {
        // Reads the timestamp at a fixed hour offset, which must lie between -18 and 18 or a
        // DateTimeException is thrown. For example, 0 with 8 gives 1970-01-01 08:00:00. The offset
        // is attached so that formatters with offset fields can print it.
        LocalDateTime localDateTime = LocalDateTime.ofEpochSecond(timestamp, 0, ZoneOffset.ofHours(timeZone));
        OffsetDateTime offsetDateTime = OffsetDateTime.of(localDateTime, ZoneOffset.ofHours(timeZone));
        return offsetDateTime.format(dtf);
    }

    /**
     * 同区时间戳秒级转日期字串
     *
     * @param timestamp 秒级时间戳
     * @param dtf       时间格式
     * @return 字符串表示的日期
     */
    public static String zoneFormat(int timestamp, DateTimeFormatter dtf) {
        // Passes the current system offset as a "UTC+hhmm" zone id to the String overload.
        return DateUtil.zoneFormat(timestamp, DateUtil.getUTCZone(), dtf);
    }

    /**
     * 指定时区时间戳秒级转日期字符串
     *
     * @param timestamp 秒级时间戳
     * @param zoneId    时区
     * @param dtf       时间格式
     * @return 字符串表示的日期
     */
    public static String zoneFormat(int timestamp, String zoneId, DateTimeFormatter dtf) {
        LocalDateTime localDateTime;
        try {
            // A region id such as Asia/Shanghai applies that region's rules for the given instant.
            localDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(timestamp), ZoneId.of(zoneId));
        } catch (Exception e) {
            // A null or unknown zoneId makes ZoneId.of throw, and the time is then read at the
            // system's current offset.
            localDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(timestamp), ZoneId.of(DateUtil.getUTCZone()));
        }
        // A LocalDateTime carries no offset, so formatters that print one, such as DTF_ZONE or
        // DTF_GOOGLE_CONVERSION, throw here.
        return localDateTime.format(dtf);
    }

    /**
     * 日期字符串转时间戳毫秒级，使用系统默认时区
     *
     * @param dateTime 字符串表示的日期
     * @param dtf      时间格式
     * @return 时间戳毫秒
     */
    public static long parseDateTimeToTimestampMillis(String dateTime, DateTimeFormatter dtf) {
        // The parsed text is read at the system's current offset, for example +0800.
        LocalDateTime ldt = LocalDateTime.parse(dateTime, dtf);
        // LocalDateTime转Instant, 默认系统时区, Instant具体时间的瞬间时间，LocalDateTime没有时区信息
        return ldt.toInstant(ZoneOffset.of(DateUtil.getSystemDefaultZone()))
                .toEpochMilli();
    }

    /**
     * 日期字符串转时间戳毫秒级
     *
     * @param dateTime 字符串表示的日期
     * @param dtf      时间格式
     * @param offset   日期时区
     * @return 时间戳毫秒
     */
    public static long parseDateTimeToTimestampMillis(String dateTime, DateTimeFormatter dtf, ZoneOffset offset) {
        LocalDateTime ldt = LocalDateTime.parse(dateTime, dtf);
        // For example, "2024-01-01 00:00:00" with DTF_DATETIME and UTC gives 1704067200000.
        return ldt.toInstant(offset)
                .toEpochMilli();
    }

    /**
     * 时间格式化字符串转为系统默认时区下的另一种格式
     *
     * @param dateTime 字符串表示的日期
     * @param dtf      时间格式
     * @param offset   日期时区
     * @param openDtf  目标时间格式
     */
    public static String convertFormat(String dateTime, DateTimeFormatter dtf, ZoneOffset offset, DateTimeFormatter openDtf) {
        LocalDateTime ldt = LocalDateTime.parse(dateTime, dtf);
        // Moves the instant into the system zone before formatting. In DTF_DATETIME_UTC the Z is a
        // quoted literal, so "2024-10-21T17:42Z" is read as 17:42 at the given offset. With UTC
        // and a +08:00 system zone this gives "2024-10-22 01:42:00".
        return LocalDateTime.ofInstant(ldt.toInstant(offset), ZoneId.systemDefault())
                .format(openDtf);
    }

    /**
     * 时间戳秒级获取所在日的23点59分59秒时间戳
     *
     * @param timestamp
     * @return
     */
    public static long getSecondsOfEndDay(long timestamp, int timeZone) {
        LocalDate currentDate = Instant
                .ofEpochSecond(timestamp)
                .atZone(ZoneOffset.ofHours(timeZone))
                .toLocalDate();
        LocalDateTime endOfDay = LocalDateTime.of(currentDate, LocalTime.MAX);
        // LocalTime.MAX is 23:59:59.999999999, and toEpochSecond drops the nanoseconds, giving the
        // last whole second of the day. For example, 1733196824 at offset 8 falls on 2024-12-03
        // (11:33:44 local), so the result is 1733155200 + 86399 = 1733241599.
        return endOfDay.toEpochSecond(ZoneOffset.ofHours(timeZone));
    }

    /**
     * Prints sample conversions. Several outputs depend on the system default zone.
     */
    public static void main(String[] args) {
        System.out.println(DateUtil.format("2023-01-01 12:23:33", DateUtil.SDF_DATE));
        System.out.println(DateUtil.getDate(null));
        System.out.println(DateUtil.getDayBetween("2024-01-08", "2024-01-07"));

        System.out.println(DateUtil.convertFormat("2024-10-21T17:42Z", DateUtil.DTF_DATETIME_UTC, ZoneOffset.UTC, DTF_DATETIME));

        System.out.println(DateUtil.getSecondsOfEndDay(1733196824, 8));
        System.out.println(ZoneId.of(DateUtil.getUTCZone()));
        System.out.println(DateUtil.zoneFormat(1733196824, DTF_DATETIME));
        System.out.println(DateUtil.parseDateTimeToTimestampMillis("2025-01-01 12:23:33", DateUtil.DTF_DATETIME));
    }
}
