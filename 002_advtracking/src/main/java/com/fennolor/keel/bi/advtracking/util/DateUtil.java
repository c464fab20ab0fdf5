/*
 * Static helpers that convert between epoch seconds, epoch millis and text dates, count days
 * between dates, and render instants at a chosen offset or zone. Legacy SimpleDateFormat instances
 * are shared, so every method using them locks on the instance. DateTimeFormatter constants need
 * no locking. Parse failures in the SimpleDateFormat helpers become null. The java.time helpers
 * let the exception propagate.
 */
package com.fennolor.keel.bi.advtracking.util;

import com.fennolor.keel.bi.advtracking.constant.Constant;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateUtil {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The 'Z' here is a quoted literal, not an offset field, so parsing gives a zone-less
     * LocalDateTime and the caller must supply the offset, as in "2024-10-21T17:42Z".
     */
    private static final String DATETIME_UTC_FORMAT = "yyyy-MM-dd'T'HH:mm'Z'";

    /**
     * The xxx field prints the offset as "+08:00", or "+00:00" at zero, and needs an offset in the
     * value being formatted.
     */
    private static final String GOOGLE_ZONE_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ssxxx";

    public static final long MILLISECOND = 1L;
    public static final long SECOND = 1000L;
    public static final long MINUTE = 60000L;
    public static final long HOUR = 3600000L;
    public static final long DAY = 86400000L;
    public static final long WEEK = 604800000L;
    /**
     * 30 × 86,400,000 = 2,592,000,000 exceeds the int range, so these constants are long.
     */
    public static final long THIRTY_DAY = 2592000000L;

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so code using these shared
     * instances must synchronize on them, as getDate and format do.
     */
    public static final SimpleDateFormat SDF_DATE = new SimpleDateFormat(DATE_FORMAT);
    public static final SimpleDateFormat SDF_TIMESTAMP = new SimpleDateFormat(DATETIME_FORMAT);

    public static final DateTimeFormatter DTF_DATE = DateTimeFormatter.ofPattern(DATE_FORMAT);
    public static final DateTimeFormatter DTF_DATETIME = DateTimeFormatter.ofPattern(DATETIME_FORMAT);
    public static final DateTimeFormatter DTF_DATETIME_UTC = DateTimeFormatter.ofPattern(DATETIME_UTC_FORMAT);
    public static final DateTimeFormatter DTF_GOOGLE_CONVERSION = DateTimeFormatter.ofPattern(GOOGLE_ZONE_DATETIME_FORMAT);


    // ========================= Common Date Utilities =========================

    public static long secondToMillis(int seconds) {
        // The cast comes before the multiply so large inputs don't overflow int, e.g. 3,000,000 s
        // × 1000 = 3,000,000,000.
        return (long) seconds * 1000;
    }

    public static int millisToSeconds(long millis) {
        // Integer division truncates, so 1999 ms gives 1 s. A quotient above Integer.MAX_VALUE
        // wraps when narrowed to int.
        return (int) (millis / SECOND);
    }

    public static long getCurrentMillisTime() {
        return System.currentTimeMillis();
    }

    public static int getCurrentSecondsTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static String getToday() {
        // ISO yyyy-MM-dd in the JVM default time zone.
        return LocalDate.now().toString();
    }

    public static Date getDate(String dateString) {
        // Null or unparsable input is caught and returned as null. parse also accepts trailing
        // text, so "2023-01-01 12:23:33" parses to midnight of that date.
        try {
            synchronized (SDF_DATE) {
                return SDF_DATE.parse(dateString);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static String format(String dateStr, SimpleDateFormat sdf) {
        try {
            synchronized (sdf) {
                // Parsing then re-formatting with the same pattern normalises the text. With
                // SDF_DATE, "2023-01-01 12:23:33" becomes "2023-01-01". The lock spans both calls.
                return sdf.format(sdf.parse(dateStr).getTime());
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static long getDayBetweenWithStart(String startDay, String endDay) {
        // Counts both ends, so "2024-01-01" to "2024-01-03" gives 2 + 1 = 3.
        return getDayBetween(startDay, endDay) + 1;
    }

    public static long getDayBetween(String startDay, String endDay) {
        LocalDate startDate = LocalDate.parse(startDay, DTF_DATE);
        LocalDate endDate = LocalDate.parse(endDay, DTF_DATE);
        // A plain epoch-day difference: it is negative when end precedes start ("2024-01-08" to
        // "2024-01-07" gives -1). A malformed date throws DateTimeParseException.
        return endDate.toEpochDay() - startDate.toEpochDay();
    }

    /**
     * 获取两个秒级别的时间戳之间间隔的秒数
     * @param startTimestamp
     * @param endTimestamp
     * @return
     */
    public static long getTimestampDiffSeconds(int startTimestamp, int endTimestamp) {
        // Both sides use the same UTC offset, so the result equals end − start computed as long,
        // e.g. 100 to 160 gives 60.
        return LocalDateTime.ofEpochSecond(startTimestamp, 0, ZoneOffset.UTC)
                .until(LocalDateTime.ofEpochSecond(endTimestamp, 0, ZoneOffset.UTC), ChronoUnit.SECONDS);
    }

    /**
     * 根据时区获取秒级时间戳对应时间
     * @param timestampInSeconds
     * @param timezone 时区
     * @param dateTimeFormatter
     * @return
     */
    public static String zoneFormat(int timestampInSeconds, int timezone, DateTimeFormatter dateTimeFormatter) {
        // The offset in hours must lie in -18..18, or ZoneOffset.ofHours throws. Timestamp 0 at
        // offset 8 gives wall clock 1970-01-01 08:00:00.
        LocalDateTime localDateTime = LocalDateTime.ofEpochSecond(timestampInSeconds, 0, ZoneOffset.ofHours(timezone));
        // Attaching the same offset lets offset-bearing patterns format. With
        // DTF_GOOGLE_CONVERSION the example above prints "1970-01-01 08:00:00+08:00". A bare
        // LocalDateTime would fail on the xxx field.
        OffsetDateTime offsetDateTime = OffsetDateTime.of(localDateTime, ZoneOffset.ofHours(timezone));
        return offsetDateTime.format(dateTimeFormatter);
    }

    /**
     * 根据时区获取秒级时间戳对应时间
     * @param timestampInSeconds
     * @param zoneId 时区
     * @param dateTimeFormatter
     * @return
     */
    public static String zoneFormat(int timestampInSeconds, String zoneId, DateTimeFormatter dateTimeFormatter) {
        LocalDateTime localDateTime;
        try {
            // ZoneId.of accepts region ids and prefixed offsets such as "UTC+08:00". Any id it
            // rejects throws and is caught below.
            localDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(timestampInSeconds), ZoneId.of(zoneId));
        } catch (Exception e) {
            // Any rejected zone id falls back to a fixed +08:00 offset. The result is a
            // LocalDateTime, so the formatter must not require an offset field.
            localDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(timestampInSeconds), ZoneId.of("UTC+0800"));
        }
        return localDateTime.format(dateTimeFormatter);
    }

    /**
     * 日期时间转时间戳ms，使用默认时区
     * @param dateStr
     * @param formatter
     * @return
     */
    public static long parseDateTimeToTimestampMillis(String dateStr, DateTimeFormatter formatter) {
        LocalDateTime dateTime = LocalDateTime.parse(dateStr, formatter);
        // The parsed wall clock is read at Constant.DEFAULT_TIMEZONE hours of offset, not at the
        // JVM zone. Parse errors propagate.
        return dateTime.toInstant(ZoneOffset.ofHours(Constant.DEFAULT_TIMEZONE)).toEpochMilli();
    }

    public static long parseDateTimeToTimestampMillis(String dateStr, DateTimeFormatter formatter, ZoneOffset zoneOffset) {
        LocalDateTime dateTime = LocalDateTime.parse(dateStr, formatter);
        return dateTime.toInstant(zoneOffset).toEpochMilli();
    }

    /**
     * 日期时间格式转换
     * @param dateStr 待转换时间字符串
     * @param original 原时间字符串格式
     * @param zoneOffset 原时间所属时区
     * @param target 待转换目标时间格式
     * @return 转换格式后的时间字符串
     */
    public static String convertFormat(String dateStr, DateTimeFormatter original, ZoneOffset zoneOffset, DateTimeFormatter target) {
        LocalDateTime dateTime = LocalDateTime.parse(dateStr, original);
        // The output is shifted into the JVM default zone, so it depends on the server.
        // "2024-10-21T17:42Z" read as UTC prints "2024-10-22 01:42:00" on a +08:00 host.
        return LocalDateTime.ofInstant(dateTime.toInstant(zoneOffset), ZoneId.systemDefault()).format(target);
    }


    /**
     * 获取当前时间戳对应的【当天】23:59:59的时间戳
     * @param currentTimestamp 格式：秒
     * @param timezone 时区
     * @return
     */
    public static long getSecondsOfEndDay(long currentTimestamp, int timezone) {
        // Finds the calendar date at the given offset first, so the end of day is local to that
        // offset, not to UTC.
        LocalDate localDate = Instant.ofEpochSecond(currentTimestamp)
                .atZone(ZoneOffset.ofHours(timezone))
                .toLocalDate();
        // LocalTime.MAX is 23:59:59.999999999 and toEpochSecond drops the fraction. 1733196824
        // (03:33:44 UTC, 11:33:44 at +8) gives 1733241599, which is 23:59:59 at +8.
        return LocalDateTime.of(localDate, LocalTime.MAX)
                .toEpochSecond(ZoneOffset.ofHours(timezone));
    }



    /**
     * Prints sample results for manual checking: normalising with trailing text, null input, a
     * negative day gap, a zone-id conversion, a conversion to the server zone, and an end-of-day
     * timestamp.
     */
    public static void main(String[] args) {

        System.out.println(format("2023-01-01 12:23:33", SDF_DATE));

        System.out.println(getDate(null));

        System.out.println(getDayBetween("2024-01-08", "2024-01-07"));

        System.out.println(zoneFormat(1710300987, "UTC+1800", DTF_DATETIME));

        System.out.println(convertFormat("2024-10-21T17:42Z", DTF_DATETIME_UTC, ZoneOffset.UTC, DTF_DATETIME));

        System.out.println(getSecondsOfEndDay(1733196824, 8));
    }

}
