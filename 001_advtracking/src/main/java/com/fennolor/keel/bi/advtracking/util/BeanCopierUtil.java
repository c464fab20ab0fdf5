package com.fennolor.keel.bi.advtracking.util;

import org.springframework.cglib.beans.BeanCopier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Copies the properties that have the same name and the same type; the others are left as they are.
 */
public class BeanCopierUtil {

    private static final Map<String, BeanCopier> copiers = new ConcurrentHashMap<>();

    public static void copyProperties(Object source, Object target) {
        String key = source.getClass().getName() + "->" + target.getClass().getName();
        copiers.computeIfAbsent(key, k -> BeanCopier.create(source.getClass(), target.getClass(), false))
                .copy(source, target, null);
    }
}
