/*
 * Base for mappers that parse each JSON message into jsonClazz and let a subclass turn the object
 * into a positional field list; the output key is always null.
 */
package com.fennolor.keel.realtime.kafka.stream;

import com.fennolor.keel.realtime.RealTimeLoggerManager;
import com.fennolor.keel.realtime.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.kstream.KeyValueMapper;

public abstract class LogJsonKeyValueMapper<T> implements KeyValueMapper<String, String, KeyValue<String, List<String>>> {
    Class<T> jsonClazz;

    public LogJsonKeyValueMapper(Class<T> jsonClazz) {
        this.jsonClazz = jsonClazz;
    }

    @Override
    public KeyValue<String, List<String>> apply(String key, String value) {
        try {
            RealTimeLoggerManager.logger().debug(String.format("LogJsonKeyValueMapper.apply@receive log|log=%s", value));
            T clazzObj = JsonUtils.jsonToObject(value, this.jsonClazz);
            // A null parse result or any exception gives an empty list instead of failing the
            // stream; with fewer than seven fields, LogFilterPredicate rejects such a record with
            // code 1001.
            if (clazzObj == null) {
                return new KeyValue<>(null, new ArrayList<>());
            }
            return new KeyValue<>(null, logTransformer(clazzObj));
        } catch (Exception e) {
            RealTimeLoggerManager.logger().error("LogJsonFieldMapper.apply@other exception|log={}", value, e);
            return new KeyValue<>(null, new ArrayList<>());
        }
    }

    /**
     * Must return fields in the positional order that later stages index into.
     */
    public abstract List<String> logTransformer(T clazzObj);
}
