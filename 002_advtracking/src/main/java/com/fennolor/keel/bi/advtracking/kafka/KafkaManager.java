/*
 * Reads one project's kafka config, which needs a bilogs and an advclick child. For each child it
 * builds and starts a Kafka Streams consumer and builds a producer for the same topic. The streams
 * and producers are kept in four maps keyed by project id, so callers can fetch a project's
 * producer later. As a Spring DisposableBean, destroy closes every stream and then every producer
 * held in those maps. init must run for a project before its getters return anything other than
 * null.
 */
package com.fennolor.keel.bi.advtracking.kafka;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.ForeachAction;
import org.apache.kafka.streams.kstream.KStream;
import org.dom4j.Element;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Service;

@Service
public class KafkaManager implements DisposableBean {
    /**
     * Streams and producers for the bilogs section, one per project id; the advclick maps below
     * mirror these two.
     */
    private final Map<String, KafkaStreams> projectKStreamMap = new HashMap<>();
    private final Map<String, TopicProducer> projectProducerMap = new HashMap<>();

    private final Map<String, KafkaStreams> projectAdvClickKafkaStreamsMap = new HashMap<>();
    private final Map<String, TopicProducer> projectAdvClickProducerMap = new HashMap<>();

    /**
     * eg:
     * {@code
     * <?xml version="1.0" encoding="UTF-8" ?>
     * <config>
     * <projects>
     * <project id="dw">
     * <properties>
     * <property key="" value=""/>
     * </properties>
     * <kafka>
     * <!--业务日志-->
     * <bilogs>
     * <bootstrapServers>localhost:9092</bootstrapServers>
     * <applicationId>bilog-client</applicationId>
     * <numStreamThreads>1</numStreamThreads>
     * <commitIntervalMs>10000</commitIntervalMs>
     * <autoOffsetReset>earliest</autoOffsetReset>
     * <maxPollRecords>50</maxPollRecords>
     * <topic>toratest</topic>
     * <batchSize>10</batchSize>
     * <lingerMs>0</lingerMs>
     * <bufferMemory>33554432</bufferMemory>
     * </bilogs>
     * <!--广告点击数据-->
     * <advclick>
     * <bootstrapServers>localhost:9093</bootstrapServers>
     * <applicationId>advclick-client</applicationId>
     * <numStreamThreads>1</numStreamThreads>
     * <commitIntervalMs>10000</commitIntervalMs>
     * <autoOffsetReset>earliest</autoOffsetReset>
     * <maxPollRecords>5</maxPollRecords>
     * <topic>advclick</topic>
     * <batchSize>5</batchSize>
     * <lingerMs>10000</lingerMs>
     * <bufferMemory>33554432</bufferMemory>
     * </advclick>
     * </kafka>
     * </project>
     * </projects>
     * </config>
     * }
     */
    public void init(String projectId, Integer mongoBatchSize, Integer mongoBatchInterval, Element kafkaElement) throws Exception {
        // element returns null when the child is absent, and buildConsumerStreams would then throw
        // a NullPointerException on its first elementTextTrim call.
        Element biLogElement = kafkaElement.element("bilogs");
        // The stream is started before it is put in the map. Each stream is also registered before
        // its producer is built, so destroy can still close it if buildProducer throws.
        KafkaStreams biLogKafkaStreams = buildConsumerStreams(biLogElement, new AdvTrackingForeachAction());
        biLogKafkaStreams.start();
        // Calling init again with the same projectId replaces the entries stored under that key.
        projectKStreamMap.put(projectId, biLogKafkaStreams);
        TopicProducer biLogProducer = buildProducer(biLogElement, "bilogs");
        projectProducerMap.put(projectId, biLogProducer);

        Element advClickElement = kafkaElement.element("advclick");
        // The Mongo batch size and interval go only to the advclick action; the bilogs action gets
        // no project-specific arguments.
        KafkaStreams advClickKafkaStreams = buildConsumerStreams(advClickElement, new AdvClickMongoSinkForeachAction(projectId, mongoBatchSize, mongoBatchInterval));
        advClickKafkaStreams.start();
        projectAdvClickKafkaStreamsMap.put(projectId, advClickKafkaStreams);
        TopicProducer advClickProducer = buildProducer(advClickElement, "advclick");
        projectAdvClickProducerMap.put(projectId, advClickProducer);

    }


    /**
     * Returns an unstarted KafkaStreams whose topology reads one topic and hands each key/value
     * pair to foreachAction; the caller must call start. Each setting is copied from the element
     * as trimmed text, and Kafka Streams parses these text values itself.
     */
    public KafkaStreams buildConsumerStreams(Element kafkaElement, ForeachAction<String, String> foreachAction) throws Exception {
        String bootstrapServers = kafkaElement.elementTextTrim("bootstrapServers");
        String applicationId = kafkaElement.elementTextTrim("applicationId");
        String topicName = kafkaElement.elementTextTrim("topic");
        Properties consumerProperties = new Properties();
        consumerProperties.put("bootstrap.servers", bootstrapServers);
        consumerProperties.put("application.id", applicationId);
        consumerProperties.put("num.stream.threads", kafkaElement.elementTextTrim("numStreamThreads"));
        consumerProperties.put("commit.interval.ms", kafkaElement.elementTextTrim("commitIntervalMs"));
        // Both key and value are read as String, which matches the ForeachAction<String, String>
        // type.
        consumerProperties.put("default.key.serde", Serdes.StringSerde.class);
        consumerProperties.put("default.value.serde", Serdes.StringSerde.class);
        // Every record's timestamp comes from KafkaStreamTimeExtractor instead of the timestamp
        // stored in the record.
        consumerProperties.put("default.timestamp.extractor", KafkaStreamTimeExtractor.class);
        consumerProperties.put("auto.offset.reset", kafkaElement.elementTextTrim("autoOffsetReset"));
        consumerProperties.put("max.poll.records", kafkaElement.elementTextTrim("maxPollRecords"));

        StreamsBuilder streamBuilder = new StreamsBuilder();
        // This is the only source and foreach is the only operation, so the topology produces no
        // output topic.
        KStream<String, String> kStream = streamBuilder.stream(topicName);
        kStream.foreach(foreachAction);
        return new KafkaStreams(streamBuilder.build(), consumerProperties);
    }


    /**
     * Parses the numeric settings, builds a KafkaProducer and wraps it with the topic name. For
     * the example config, applicationId bilog-client with suffix bilogs gives the name and
     * client.id bilog-client_bilogs.
     */
    public TopicProducer buildProducer(Element kafkaElement, String producerSuffix) throws Exception {
        String bootstrapServers = kafkaElement.elementTextTrim("bootstrapServers");
        String applicationId = kafkaElement.elementTextTrim("applicationId");
        String topicName = kafkaElement.elementTextTrim("topic");
        // A missing or non-numeric element makes the parse throw NumberFormatException before any
        // producer exists.
        int batchSize = Integer.parseInt(kafkaElement.elementTextTrim("batchSize"));
        long lingerMs = Long.parseLong(kafkaElement.elementTextTrim("lingerMs"));
        long bufferMemory = Long.parseLong(kafkaElement.elementTextTrim("bufferMemory"));
        String producerName = applicationId + "_" + producerSuffix;
        Properties producerProperties = new Properties();
        // Kafka reads batch.size as a per-partition batch limit in bytes, not a record count.
        // linger.ms sets how long a send waits to fill a batch, so the advclick example value of
        // 10000 can hold records for up to ten seconds.
        producerProperties.put("batch.size", batchSize);
        producerProperties.put("linger.ms", lingerMs);
        producerProperties.put("buffer.memory", bufferMemory);
        producerProperties.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        producerProperties.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        producerProperties.put("client.id", producerName);
        producerProperties.put("bootstrap.servers", bootstrapServers);
        // The producer is created eagerly and is closed when this service is destroyed.
        KafkaProducer<String, String> producer = new KafkaProducer(producerProperties);

        return new TopicProducer(producerName, topicName, producer);
    }

    /**
     * Returns null for a project id that init has not seen.
     */
    public TopicProducer getKafkaTopicProducerByProjectId(String projectId) {
        return projectProducerMap.get(projectId);
    }

    public TopicProducer getAdvClickProducerByProjectId(String projectId) {
        return projectAdvClickProducerMap.get(projectId);
    }

    @Override
    public void destroy() {
        // All streams are closed before any producer.
        for (KafkaStreams streams : projectKStreamMap.values()) {
            streams.close();
        }
        for (KafkaStreams streams : projectAdvClickKafkaStreamsMap.values()) {
            streams.close();
        }
        for (TopicProducer producer : projectProducerMap.values()) {
            // Closes whatever producer the TopicProducer holds at shutdown, including one swapped
            // in through setKafkaProducer.
            producer.getKafkaProducer().close();
        }
        for (TopicProducer producer : projectAdvClickProducerMap.values()) {
            producer.getKafkaProducer().close();
        }
    }
}
