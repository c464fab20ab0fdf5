/*
 * Splits each raw text message by the handler manager's configured separator into a positional
 * field list.
 */
package com.fennolor.keel.realtime.kafka.stream;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;
import com.fennolor.keel.realtime.RealTimeLoggerManager;
import com.fennolor.keel.realtime.utils.Utils;

import java.util.List;

import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.kstream.KeyValueMapper;

public class LogSplitKeyValueMapper implements KeyValueMapper<String, String, KeyValue<String, List<String>>> {

    @Override
    public KeyValue<String, List<String>> apply(String key, String value) {
        RealTimeLoggerManager.logger().debug(String.format("LogSplitKeyValueMapper.apply@receive log|log=%s", value));
        List<String> fields = Utils.splitString(value, RealTimeLogHandlerManager.getInstance().getSeparator());
        // Every record gets the same constant key "logType"; later stages read the real log type
        // from the fields.
        return new KeyValue<>("logType", fields);
    }

}
