/*
 * Pairs a Kafka producer with one fixed topic and a display name, and sends String values to that
 * topic. Sends are asynchronous: the callbacks only log failures and nothing is returned, so
 * callers never learn whether a record arrived. equals, hashCode and toString all cover the three
 * fields, and the setters can change any of them after construction.
 */
package com.fennolor.keel.bi.advtracking.kafka;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicProducer {

    private static final Logger log = LoggerFactory.getLogger(TopicProducer.class);

    private String name;
    private String kafkaTopic;
    private Producer<String,String> kafkaProducer;

    public TopicProducer(String name, String kafkaTopic, Producer<String, String> kafkaProducer) {
        this.name = name;
        this.kafkaTopic = kafkaTopic;
        this.kafkaProducer = kafkaProducer;
    }

    /**
     * Sends a record with a null key, so partition choice is left to the producer's partitioner.
     * The call returns once the record is handed to the producer, not when the broker acknowledges
     * it.
     */
    public void send(String record) {
        ProducerRecord<String,String> pr = new ProducerRecord(kafkaTopic,record);
        // The callback runs after the send completes; the exception is passed as the last logger
        // argument, so it is logged with its stack trace.
        kafkaProducer.send(pr, (metadata, exception) ->{
            if (exception != null) {
                log.error("send kafka record exception,record={}",record,exception);
            }
        });
    }

    /**
     * Same as the single-argument send, but with a key. Under Kafka's default partitioning,
     * records with equal keys go to the same partition.
     */
    public void send(String key, String record) {
        ProducerRecord<String,String> pr = new ProducerRecord(kafkaTopic,key,record);
        kafkaProducer.send(pr, (metadata, exception) ->{
            if (exception != null) {
                log.error("send kafka record exception,record={}",record,exception);
            }
        });
    }

    public String getName() {
        return name;
    }

    public String getKafkaTopic() {
        return kafkaTopic;
    }

    /**
     * KafkaManager.destroy uses this getter to close the producer, so the instance returned here
     * is the one that gets closed.
     */
    public Producer<String, String> getKafkaProducer() {
        return kafkaProducer;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setKafkaTopic(final String kafkaTopic) {
        this.kafkaTopic = kafkaTopic;
    }

    public void setKafkaProducer(final Producer<String, String> kafkaProducer) {
        this.kafkaProducer = kafkaProducer;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TopicProducer)) return false;
        final TopicProducer other = (TopicProducer) o;
        // canEqual lets a subclass refuse equality with a plain TopicProducer, which keeps equals
        // symmetric across the class hierarchy.
        if (!other.canEqual((Object) this)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$kafkaTopic = this.getKafkaTopic();
        final Object other$kafkaTopic = other.getKafkaTopic();
        if (this$kafkaTopic == null ? other$kafkaTopic != null : !this$kafkaTopic.equals(other$kafkaTopic))
            return false;
        final Object this$kafkaProducer = this.getKafkaProducer();
        final Object other$kafkaProducer = other.getKafkaProducer();
        // The producer is compared with its own equals.
        if (this$kafkaProducer == null ? other$kafkaProducer != null : !this$kafkaProducer.equals(other$kafkaProducer))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof TopicProducer;
    }

    @Override
    public int hashCode() {
        // Each field contributes its hash, or 43 if it is null. When all three fields are null:
        // 1*59+43=102, 102*59+43=6061, 6061*59+43=357642.
        final int PRIME = 59;
        int result = 1;
        final Object $name = this.getName();
        // The hash uses mutable fields, so calling a setter after the instance is placed in a
        // hash-based collection changes its hash there.
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $kafkaTopic = this.getKafkaTopic();
        result = result * PRIME + ($kafkaTopic == null ? 43 : $kafkaTopic.hashCode());
        final Object $kafkaProducer = this.getKafkaProducer();
        result = result * PRIME + ($kafkaProducer == null ? 43 : $kafkaProducer.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The producer part of the text is whatever the producer's own toString returns.
        return "TopicProducer(name=" + this.getName() + ", kafkaTopic=" + this.getKafkaTopic() + ", kafkaProducer=" + this.getKafkaProducer() + ")";
    }
}
