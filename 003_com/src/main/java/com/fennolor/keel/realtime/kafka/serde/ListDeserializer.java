/*
 * Decodes a Kafka value into a list: a 4-byte element count, then for each element a 4-byte length
 * and that many bytes, handed to the wrapped element deserializer; configure and close go to that
 * deserializer.
 */
package com.fennolor.keel.realtime.kafka.serde;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;

public class ListDeserializer<T> implements Deserializer<List<T>> {

    private final Deserializer<T> inner;

    public ListDeserializer(Deserializer<T> deserializer) {
        inner = deserializer;
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        inner.configure(configs, isKey);
    }

    @Override
    public List<T> deserialize(String topic, byte[] bytes) {
        // Null or empty input gives null, not an empty list; a negative count gives an empty list
        // because the loop never runs.
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        List<T> ret = new ArrayList<>();
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));

        try {
            int records = dataInputStream.readInt();
            for (int i = 0; i < records; i++) {
                int size = dataInputStream.readInt();
                // Rejects a length longer than the bytes left, e.g. a length of 10 with 4 bytes
                // remaining, before allocating the buffer.
                if (size < 0 || size > dataInputStream.available()) {
                    throw new IOException("Invalid element size " + size + " at record " + i);
                }
                byte[] valueBytes = new byte[size];
                dataInputStream.readFully(valueBytes);
                ret.add(inner.deserialize(topic, valueBytes));
            }
        } catch (IOException e) {
            // A short header or bad length comes out as an unchecked exception naming the topic.
            throw new RuntimeException("Unable to deserialize ArrayList,topic:" + topic, e);
        }
        return ret;
    }

    @Override
    public void close() {
        inner.close();
    }
}
