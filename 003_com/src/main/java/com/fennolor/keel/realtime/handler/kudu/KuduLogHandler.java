/*
 * Adds to LogHandler a flag for whether rows need per-timezone expansion, and the expanding
 * method.
 */
package com.fennolor.keel.realtime.handler.kudu;

import com.fennolor.keel.realtime.handler.LogHandler;

import java.util.List;

public interface KuduLogHandler extends LogHandler {

    public boolean needMultiTimezone();

    public List<List<String>> convertLogTime(List<String> fields);
}
