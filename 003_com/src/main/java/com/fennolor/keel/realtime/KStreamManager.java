/*
 * Builds the Kafka Streams applications of the realtime pipeline from config/kafka.properties.
 * Each configured source gets its own application, which reads its own topic and writes to one
 * shared output topic. Two sink applications both read that output topic and hand each record to a
 * MySQL or a Kudu foreach action. load() only constructs the KafkaStreams objects; start()
 * launches every source and only the sinks that Config enables, so Config.init() must run first,
 * and stop() closes them all. The sink thread count kept here is read by KuduClientManager, so
 * init() must also precede that manager's init.
 */
package com.fennolor.keel.realtime;

import com.fennolor.keel.realtime.kafka.KafkaStreamTimeExtractor;
import com.fennolor.keel.realtime.kafka.processor.DefaultKStreamProcessor;
import com.fennolor.keel.realtime.kafka.processor.JsonKStreamProcessor;
import com.fennolor.keel.realtime.kafka.serde.StringListSerde;
import com.fennolor.keel.realtime.kafka.stream.LogTransformKuduForeachAction;
import com.fennolor.keel.realtime.kafka.stream.LogTransformMysqlForeachAction;
import com.fennolor.keel.realtime.model.KStreamProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.kstream.KStream;

public class KStreamManager {

    private static KStreamManager instance;
    /**
     * Keyed by source name. If a name appears twice in kafka.sources, this map keeps only the
     * streams built last for it, and only those are started and closed.
     */
    Map<String, KafkaStreams> sourceStreamsMap = new HashMap<>();
    /**
     * Thread count for both sink applications, also read by KuduClientManager to size its buffer.
     */
    Integer kafkaToNumStreamThreads;
    KafkaStreams mysqlSinkStreams;
    KafkaStreams kuduSinkStreams;

    private KStreamManager() throws Exception {
        load("config/kafka.properties");
    }

    /**
     * Builds a new instance from the kafka file, and throws if the file or a required key is
     * missing.
     */
    public static void init() throws Exception {
        instance = new KStreamManager();
    }

    public static KStreamManager getInstance() {
        return instance;
    }

    public void load(String kafkaFileName) throws Exception {
        Properties props = new Properties();
        FileInputStream fis = new FileInputStream(new File(kafkaFileName));
        props.load(fis);

        // 输入的kafka参数
        String bootstrapServers = props.getProperty("kafka.bootstrap.servers");
        RealTimeLoggerManager.logger().info("Config.load@load kafka config|kafka.bootstrap.servers={}", bootstrapServers);
        // A missing kafka.sources key makes split throw a NullPointerException. Names are not
        // trimmed, so "a, b" looks up keys for " b".
        List<String> sourceNames = Arrays.asList(props.getProperty("kafka.sources").split(","));
        RealTimeLoggerManager.logger().info("Config.load@load kafka config|kafka.sources={}", sourceNames);
        // 输出的kafka参数
        String mysqlApplicationId = props.getProperty("kafka.to.application.mysql.id");
        RealTimeLoggerManager.logger().info("Config.load@load kafka config|kafka.to.application.mysql.id={}", mysqlApplicationId);
        String kuduApplicationId = props.getProperty("kafka.to.application.kudu.id");
        RealTimeLoggerManager.logger().info("Config.load@load kafka config|kafka.to.application.kudu.id={}", kuduApplicationId);
        String toTopic = props.getProperty("kafka.to.topic");
        RealTimeLoggerManager.logger().info("Config.load@load kafka config|kafka.to.topic={}", toTopic);
        // Integer.valueOf throws for a missing or non-numeric value.
        kafkaToNumStreamThreads = Integer.valueOf(props.getProperty("kafka.to.num.stream.threads"));
        RealTimeLoggerManager.logger().info("Config.load@load kafka config|kafka.to.num.stream.threads={}", kafkaToNumStreamThreads);
        String kafkaToAutoOffsetReset = props.getProperty("kafka.to.auto.offset.reset");
        RealTimeLoggerManager.logger().info("Config.load@load kafka config|kafka.to.auto.offset.reset={}", kafkaToAutoOffsetReset);
        String kafkaToConsumerMaxPollRecords = props.getProperty("kafka.to.consumer.max.poll.records");
        RealTimeLoggerManager.logger().info("Config.load@load kafka config|kafka.to.consumer.max.poll.records={}", kafkaToConsumerMaxPollRecords);

        // 消费多个topic,生产一个topic
        for (String sourceName : sourceNames) {
            // Per-source settings come from keys named kafka.source.<name>.*; for example, source
            // "app" reads kafka.source.app.topic. Properties rejects null values, so each key put
            // here must be present or put throws a NullPointerException.
            Properties properties = new Properties();
            properties.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
            properties.put(StreamsConfig.APPLICATION_ID_CONFIG, props.getProperty(String.format("kafka.source.%s.application.id", sourceName)));
            properties.put(StreamsConfig.NUM_STREAM_THREADS_CONFIG, props.getProperty(String.format("kafka.source.%s.num.stream.threads", sourceName)));
            properties.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.String().getClass());
            properties.put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, Serdes.String().getClass());
            // Only the source applications take record time from KafkaStreamTimeExtractor; the
            // sink applications below keep the default extractor.
            properties.put(StreamsConfig.DEFAULT_TIMESTAMP_EXTRACTOR_CLASS_CONFIG, KafkaStreamTimeExtractor.class);
            // 设置消费策略，如果kafka中有上次消费成功的offset位置，消费上次成功的offset的下一个位置。如果kafka中没有上次成功的offset位置，消费指定的策略开始位置。
            properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, props.getProperty(String.format("kafka.source.%s.auto.offset.reset", sourceName)));
            properties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, props.getProperty(String.format("kafka.source.%s.consumer.max.poll.records", sourceName)));
            properties.put(ProducerConfig.BATCH_SIZE_CONFIG, props.getProperty(String.format("kafka.source.%s.producer.batch.size", sourceName)));
            properties.put(ProducerConfig.LINGER_MS_CONFIG, props.getProperty(String.format("kafka.source.%s.producer.linger.ms", sourceName)));
            String sourceTopic = props.getProperty(String.format("kafka.source.%s.topic", sourceName));
            String processorType = props.getProperty(String.format("kafka.source.%s.processor.type", sourceName));
            KafkaStreams sourceStreams;
            // Comparing from the constant side makes a missing processor.type fall through to the
            // default processor instead of throwing.
            if (KStreamProcessor.JSON.getValue().equals(processorType)) {
                String jsonMapper = props.getProperty(String.format("kafka.source.%s.processor.json.mapper", sourceName));
                // Only the JSON processor also reads a mapper key. Both branches send output to
                // the single shared toTopic.
                sourceStreams = new JsonKStreamProcessor().build(sourceTopic, toTopic, properties, jsonMapper);
            }
            else {
                sourceStreams = new DefaultKStreamProcessor().build(sourceTopic, toTopic, properties);
            }
            sourceStreamsMap.put(sourceName, sourceStreams);
            RealTimeLoggerManager.logger().info("Config.load@load kafka source config|name={},type={},source.topic={},to.topic={},properties={}", sourceName, processorType, sourceTopic, toTopic, properties);
        }

        // 输出的mysql_sink kafka streams
        Properties mysqlProperties = new Properties();
        mysqlProperties.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        // Kafka Streams uses the application id as the consumer group. When the MySQL and Kudu ids
        // differ, each sink therefore receives every record of toTopic.
        mysqlProperties.put(StreamsConfig.APPLICATION_ID_CONFIG, mysqlApplicationId);
        mysqlProperties.put(StreamsConfig.NUM_STREAM_THREADS_CONFIG, kafkaToNumStreamThreads);
        mysqlProperties.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.String().getClass());
        // Values on toTopic are deserialized as string lists, which matches the KStream<String,
        // List<String>> type below.
        mysqlProperties.put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, StringListSerde.class);
        mysqlProperties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, kafkaToAutoOffsetReset);
        mysqlProperties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, kafkaToConsumerMaxPollRecords);

        StreamsBuilder mysqlBuilder = new StreamsBuilder();
        KStream<String, List<String>> mysql = mysqlBuilder.stream(toTopic);
        // A new LogTransformMysqlForeachAction is created for each record and given the key and
        // field list.
        mysql.foreach((key, fields) -> new LogTransformMysqlForeachAction().apply(key, fields));
        // Built whether or not the MySQL sink is enabled, because start() decides whether it runs.
        mysqlSinkStreams = new KafkaStreams(mysqlBuilder.build(), mysqlProperties);

        // 输出的kudu_sink kafka streams
        Properties kuduProperties = new Properties();
        kuduProperties.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        kuduProperties.put(StreamsConfig.APPLICATION_ID_CONFIG, kuduApplicationId);
        kuduProperties.put(StreamsConfig.NUM_STREAM_THREADS_CONFIG, kafkaToNumStreamThreads);
        kuduProperties.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.String().getClass());
        kuduProperties.put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, StringListSerde.class);
        kuduProperties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, kafkaToAutoOffsetReset);
        kuduProperties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, kafkaToConsumerMaxPollRecords);

        StreamsBuilder kuduBuilder = new StreamsBuilder();
        KStream<String, List<String>> kudu = kuduBuilder.stream(toTopic);
        // Same per-record pattern as the MySQL sink, with a new LogTransformKuduForeachAction for
        // each record.
        kudu.foreach((key, fields) -> new LogTransformKuduForeachAction().apply(key, fields));
        kuduSinkStreams = new KafkaStreams(kuduBuilder.build(), kuduProperties);
    }

    /**
     * Sources start unconditionally, and each sink starts only when its Config flag is true. For
     * example, sink_mysql_open=true with sink_kudu_open unset starts only the MySQL sink.
     */
    public void start() {
        for (KafkaStreams sourceStreams : sourceStreamsMap.values()) {
            sourceStreams.start();
        }
        if (Config.getInstance().isSinkMysqlOpen()) {
            mysqlSinkStreams.start();
        }
        if (Config.getInstance().isSinkKuduOpen()) {
            kuduSinkStreams.start();
        }
    }

    /**
     * Closes every source and both sink applications, whether or not they were started.
     */
    public void stop() {
        for (KafkaStreams sourceStreams : sourceStreamsMap.values()) {
            sourceStreams.close();
        }
        if (mysqlSinkStreams != null) {
            mysqlSinkStreams.close();
        }
        if (kuduSinkStreams != null) {
            kuduSinkStreams.close();
        }
    }

    public Integer getKafkaToNumStreamThreads() {
        return kafkaToNumStreamThreads;
    }
}
