/*
 * Holds one Jackson ObjectMapper, configured once, and wraps it in converters between JSON text
 * and objects that return null instead of throwing. Parsing ignores unknown properties, and
 * serialization leaves out null fields. HttpUtil relies on objectToJson for failed-response
 * strings and servlet replies.
 */
package com.fennolor.keel.bi.advtracking.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;

import java.util.Comparator;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * jackson的封装引用
 */
public class JsonUtil {
    /**
     * A configured ObjectMapper is thread-safe for reading and writing, so this single instance
     * serves all static methods.
     */
    private static final ObjectMapper objMapper = new ObjectMapper();

    static {
        objMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * json转对象,解析失败返回null
     * @param json 字符串
     * @param cls  object对象
     * @param <T>
     * @return 对象
     */
    public static <T> T jsonToObject(String json, Class<T> cls) {
        // hasText rejects null, empty and whitespace-only input before Jackson is called.
        if (!StringUtils.hasText(json)) {
            return null;
        }
        try {
            return objMapper.readValue(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * json转对象(泛型类型),解析失败返回null
     * @param json 字符串
     * @param cls  object对象
     * @param <T>
     * @return 对象
     */
    public static <T> T jsonToObject(String json, TypeReference<T> cls) {
        // The TypeReference overload keeps generic element types such as List<IOSCaid>, which a
        // plain Class cannot express.
        if (!StringUtils.hasText(json)) {
            return null;
        }
        try {
            return objMapper.readValue(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 对象转json
     * @param obj
     * @return
     */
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
     * Demonstrates parsing a JSON array into IOSCaid objects and sorting them by version in
     * descending order. The null and empty check guards the sort, because jsonToObject returns
     * null on failure.
     */
    public static void main(String[] args) {
        String caid = "[{\"caid\":\"81bcddc91ea559bb711cfaf0b55cae52\",\"version\":\"20211207\"},{\"caid\":\"0f1e07a50956d6af4a63c79106fa3e68\",\"version\":\"20220111\"}]";
        List<IOSCaid> caidList = JsonUtil.jsonToObject(caid, new TypeReference<List<IOSCaid>>() {
        });
        if (caidList != null && !caidList.isEmpty()) {
            caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
        }
        System.out.println(caidList);
    }
}
