/*
 * Builds and runs a Kafka Streams topology that reads records from one topic, maps each to a key
 * and field list with LogSplitKeyValueMapper, drops those rejected by LogFilterPredicate, rewrites
 * fields with LogReplaceFieldMapper, and writes the result to another topic. build must be called
 * first: it stores the KafkaStreams instance that start and stop act on.
 */
package com.fennolor.keel.realtime.kafka.processor;

import com.fennolor.keel.realtime.kafka.serde.StringListSerde;
import com.fennolor.keel.realtime.kafka.stream.LogFilterPredicate;
import com.fennolor.keel.realtime.kafka.stream.LogReplaceFieldMapper;
import com.fennolor.keel.realtime.kafka.stream.LogSplitKeyValueMapper;

import java.util.Properties;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Produced;

/**
 * 默认topic处理器
 *
 */
public class DefaultKStreamProcessor {

    /**
     * Set only by build; while null, start and stop do nothing. A second build replaces it without
     * closing the earlier instance.
     */
    KafkaStreams kStreams;

    // 创建流
    public KafkaStreams build(String sourceTopic, String toTopic, Properties properties) {
        final StreamsBuilder etlBuilder = new StreamsBuilder();
        // No Consumed is given, so the key and value serdes come from the defaults in properties,
        // which must produce strings.
        final KStream<String, String> logRecords = etlBuilder.stream(sourceTopic);
        // A new mapper is created for each record, so no mapper state carries from one record to
        // the next.
        logRecords.map((key, logRecord) -> {
                    LogSplitKeyValueMapper logSplitKeyValueMapper = new LogSplitKeyValueMapper();
                    return logSplitKeyValueMapper.apply(key, logRecord);
                })
                .filter((key, recordFields) -> {
                    LogFilterPredicate logFilterPredicate = new LogFilterPredicate();
                    return logFilterPredicate.test(key, recordFields);
                })
                .map((key, recordFields) -> {
                    LogReplaceFieldMapper logReplaceFieldMapper = new LogReplaceFieldMapper();
                    return logReplaceFieldMapper.apply(key, recordFields);
                })
                .to(toTopic, Produced.with(Serdes.String(), new StringListSerde()));
        kStreams = new KafkaStreams(etlBuilder.build(), properties);
        return kStreams;
    }

    // 开始流
    public void start() {
        if (kStreams != null) {
            // KafkaStreams cannot start again once closed, so start after stop throws
            // IllegalStateException and a new build is needed.
            kStreams.start();
        }
    }

    // 结束流
    public void stop() {
        if (kStreams != null) {
            kStreams.close();
        }
    }

}
