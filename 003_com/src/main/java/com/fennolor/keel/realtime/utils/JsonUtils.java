/*
 * Converts between JSON text and Java objects through one shared Jackson ObjectMapper, configured
 * once when the class loads. Null or empty input and every failure come back as null rather than
 * an exception.
 */
package com.fennolor.keel.realtime.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fennolor.keel.realtime.model.LogModule;

public class JsonUtils {
    final static ObjectMapper objMapper = new ObjectMapper();

    static {
        // Unknown JSON properties are ignored on read and null fields are left out on write.
        objMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * A null result can mean empty input, a parse error or the literal JSON null.
     */
    public static <T> T jsonToObject(String json, Class<T> cls) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return objMapper.readValue(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * TypeReference keeps generic parameters, such as a List element type, that a Class cannot
     * carry.
     */
    public static <T> T jsonToObject(String json, TypeReference<T> cls) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return objMapper.readValue(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    public static String objectToJson(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return objMapper.writeValueAsString(obj);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads LogModule by name and parses a one-field object into it.
     */
    public static void main(String[] args) throws Exception {
        String aa = "{\"name\":\"aaa\"}";
        Class clazz = Class.forName("com.fennolor.keel.realtime.model.LogModule");
        LogModule logModule = (LogModule) jsonToObject(aa, clazz);
        System.out.println(logModule);
    }
}
