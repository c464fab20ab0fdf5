/*
 * Stamps every consumed record with the current wall-clock time from DateUtil, ignoring both the
 * record's own timestamp and previousTimestamp.
 */
package com.fennolor.keel.bi.advtracking.kafka;

import com.fennolor.keel.bi.advtracking.util.DateUtil;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.streams.processor.TimestampExtractor;

public class KafkaStreamTimeExtractor implements TimestampExtractor {
    @Override
    public long extract(ConsumerRecord<Object, Object> consumerRecord, long previousTimestamp) {
        return DateUtil.getCurrentMillisTime();
    }
}
