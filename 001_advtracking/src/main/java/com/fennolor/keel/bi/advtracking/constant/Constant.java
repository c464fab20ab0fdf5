/*
 * Shared string constants for the trace ID key and the UTF-8 charset name.
 */
package com.fennolor.keel.bi.advtracking.constant;

public interface Constant {
    String TRACE_ID = "traceId";
    String CHARSET_UTF8 = "UTF-8";
}
