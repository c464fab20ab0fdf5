/*
 * Shared string and time zone constants; DEFAULT_TIMEZONE is the hour offset that
 * DEFAULT_TIMEZONE_UTC spells out.
 */
package com.fennolor.keel.bi.advtracking.constant;

/**
 * 常量定义
 */
public interface Constant {
    String TRACE_ID = "traceId";

    String CHARSET_UTF8 = "UTF-8";

    /**
     * 默认时区（UTC+0800）
     */
    Integer DEFAULT_TIMEZONE = 8;

    String DEFAULT_TIMEZONE_UTC = "UTC+0800";

}
