/*
 * Converts between JSON and Java objects through one shared Jackson ObjectMapper set up in the
 * static block. It returns null instead of throwing on blank input or on any conversion error.
 */
package com.fennolor.keel.bi.advtracking.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.util.StringUtils;

public class JsonUtil {

    private static final ObjectMapper objMapper = new ObjectMapper();

    static {
        // Reading skips unknown JSON properties instead of failing, and writing leaves out null
        // fields.
        objMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public static <T> T jsonToObject(String json, Class<T> cls) {
        // hasText treats null, empty and whitespace-only strings as blank, so all three give null.
        if (!StringUtils.hasText(json)) {
            return null;
        }
        try {
            return objMapper.readValue(json, cls);
        } catch (Exception e) {
            // 解析失败返回 null
        }
        return null;
    }

    /**
     * This overload keeps generic types, such as a List of some element class, which a plain Class
     * cannot express.
     */
    public static <T> T jsonToObject(String json, TypeReference<T> cls) {
        if (!StringUtils.hasText(json)) {
            return null;
        }
        try {
            return objMapper.readValue(json, cls);
        } catch (Exception e) {
            // 解析失败返回 null
        }
        return null;
    }

    public static String objectToJson(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return objMapper.writeValueAsString(obj);
        } catch (Exception e) {
            // 序列化失败返回 null
        }
        return null;
    }
}
