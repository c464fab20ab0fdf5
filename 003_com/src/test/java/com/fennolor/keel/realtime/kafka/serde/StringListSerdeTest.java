/*
 * Round-trips a list through StringListSerde's own serializer and deserializer.
 */
package com.fennolor.keel.realtime.kafka.serde;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StringListSerdeTest {

    @Test
    void nullElementComesBackEmptyThroughListDeserializer() {
        StringListSerde serde = new StringListSerde();
        // "é" takes two UTF-8 bytes, so this also checks that lengths are written as byte counts.
        byte[] bytes = serde.serializer().serialize("t", Arrays.asList("a", null, "é"));
        assertEquals(Arrays.asList("a", "", "é"), serde.deserializer().deserialize("t", bytes));
    }
}
