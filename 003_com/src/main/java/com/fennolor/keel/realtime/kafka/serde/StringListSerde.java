package com.fennolor.keel.realtime.kafka.serde;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Serde for field lists between the source apps and the sink apps. The serializer writes the
 * framing ListDeserializer reads: a 4-byte count, then per element a 4-byte length and its UTF-8
 * bytes. A null element is written with length 0 and so reads back as "".
 */
public class StringListSerde extends Serdes.WrapperSerde<List<String>> {

    public StringListSerde() {
        // The serializer and ListDeserializer must agree on the framing; changing one breaks
        // reading.
        super(new StringListSerializer(), new ListDeserializer<>(new StringDeserializer()));
    }

    static class StringListSerializer implements Serializer<List<String>> {

        @Override
        public byte[] serialize(String topic, List<String> data) {
            if (data == null) {
                // A null list is written as a null value, not an empty frame.
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                // DataOutputStream writes big-endian ints. For example, ["ab", null] is 4 bytes of
                // count 2, 4 of length 2, 2 bytes "ab" and 4 of length 0, 14 bytes in all.
                out.writeInt(data.size());
                for (String element : data) {
                    // The length counts UTF-8 bytes, not chars, so non-ASCII text frames
                    // correctly.
                    byte[] valueBytes = element == null ? new byte[0] : element.getBytes(StandardCharsets.UTF_8);
                    out.writeInt(valueBytes.length);
                    out.write(valueBytes);
                }
            } catch (IOException e) {
                // serialize cannot throw checked exceptions, so the IOException is wrapped.
                throw new RuntimeException("Unable to serialize ArrayList,topic:" + topic, e);
            }
            return bytes.toByteArray();
        }
    }
}
