package com.fennolor.keel.bi.advtracking.util;

import org.springframework.beans.BeanUtils;

/**
 * Copies the properties that have the same name and an assignable type (a Long is not copied into an Integer);
 * the others are left as they are. Spring's introspection also sees the chained setters of the
 * {@code @Accessors(chain = true)} classes such as ClickEntity.
 */
public class BeanCopierUtil {

    public static void copyProperties(Object source, Object target) {
        // Shallow copy: nested objects are shared, and null source values overwrite the target.
        BeanUtils.copyProperties(source, target);
    }
}
