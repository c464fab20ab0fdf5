package com.fennolor.keel.realtime.kafka;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.streams.processor.TimestampExtractor;

/**
 * 自定义事件时间抽取器
 *
 */
public class KafkaStreamTimeExtractor implements TimestampExtractor {

    /**
     * 当前操作系统的毫秒时间戳
     *
     * @param record            kafka record
     * @param previousTimestamp previous timestamp
     * @return 时间戳
     */
    @Override
    public long extract(ConsumerRecord<Object, Object> record, long previousTimestamp) {
        // Ignores the record's own timestamp and uses the wall-clock time at processing, so any
        // time-based stream operations follow processing time rather than event time.
        return System.currentTimeMillis();
    }

}
