/*
 * Rewrites a split log record in place. The platform and channel values are mapped through the
 * handler manager, then per-log-type replace rules copy one field into another or write a literal.
 * Log types containing "auany" pass through unchanged. The same list object is returned, so it
 * must be mutable.
 */
package com.fennolor.keel.realtime.kafka.stream;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;
import com.fennolor.keel.realtime.RealTimeLoggerManager;

import java.util.List;
import java.util.Map;

import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.kstream.KeyValueMapper;

public class LogReplaceFieldMapper implements KeyValueMapper<String, List<String>, KeyValue<String, List<String>>> {

    @Override
    public KeyValue<String, List<String>> apply(String key, List<String> value) {
        try {
            int logTypeIndex = RealTimeLogHandlerManager.getInstance().getDefaultModelIndex("logtype");
            String logType = value.get(logTypeIndex - 1);
            if (!logType.contains("auany")) {
                // Field indexes from getFieldIndex are one-based; null or -1 means the log type
                // has no such field.
                Integer platformIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "platform");
                if (platformIndex != null && platformIndex != -1) {
                    // There is no bounds check here: an index past the list end throws and is
                    // caught below, which returns the record with whatever changes were already
                    // made.
                    String replacePlatform = RealTimeLogHandlerManager.getInstance().getBiPlatform(value.get(platformIndex - 1));
                    value.set(platformIndex - 1, replacePlatform);
                }

                Integer channelIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "channel");
                String replaceChannel = null;
                if (channelIndex != null && channelIndex != -1) {
                    // getBiChannel sees the whole record; null leaves the channel unchanged and
                    // limits the rules below to those keyed "all".
                    replaceChannel = RealTimeLogHandlerManager.getInstance().getBiChannel(logType, value);
                    if (replaceChannel != null) {
                        value.set(channelIndex - 1, replaceChannel);
                    }
                }

                Map<String, String[]> replaceInfo = RealTimeLogHandlerManager.getInstance().getLogReplaceMap(logType);
                if (replaceInfo != null) {
                    for (Map.Entry<String, String[]> entry : replaceInfo.entrySet()) {
                        String channel = entry.getKey();
                        // A rule applies when its key is "all" or equals the mapped channel, e.g.
                        // key "x" runs only if getBiChannel returned "x".
                        if (!"all".equals(channel) && !channel.equals(replaceChannel)) {
                            continue;
                        }

                        // Each rule is a pair: the target field name, then a source field name or
                        // a literal.
                        if (entry.getValue().length != 2) {
                            continue;
                        }

                        Integer fieldIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, entry.getValue()[0]);
                        Integer replaceIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, entry.getValue()[1]);
                        // The target must resolve to an in-range, non-null slot. It then gets the
                        // source field's value when the second name is a field with a non-null
                        // value, otherwise the second string itself. With ["a","b"] and b at index
                        // 3, position 2 is copied into a's slot; if b is no field, a becomes "b".
                        // Rules run in map order, so later rules see earlier writes.
                        if (null != fieldIndex && fieldIndex > 0 && fieldIndex <= value.size() && null != value.get(fieldIndex - 1)) {
                            if (null != replaceIndex && replaceIndex > 0 && replaceIndex <= value.size() && null != value.get(replaceIndex - 1)) {
                                value.set(fieldIndex - 1, value.get(replaceIndex - 1));
                            } else {
                                value.set(fieldIndex - 1, entry.getValue()[1]);
                            }
                        }
                    }
                }
            }
            RealTimeLoggerManager.logger().debug("LogReplaceFieldMapper.apply@etl success|logType={}|log={}", logType, value);
            return new KeyValue<>(null, value);
        } catch (Exception e) {
            RealTimeLoggerManager.logger().error("LogReplaceFieldMapper.apply@other exception|log={}", value, e);
            return new KeyValue<>(null, value);
        }
    }
}
