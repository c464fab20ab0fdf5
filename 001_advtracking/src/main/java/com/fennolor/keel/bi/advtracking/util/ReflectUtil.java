/*
 * Flattens an object's fields into one '|'-separated log line, using ReflectASM FieldAccess
 * instances cached per class in a concurrent map.
 */
package com.fennolor.keel.bi.advtracking.util;

import com.esotericsoftware.reflectasm.FieldAccess;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectUtil {
    public final static Map<Class<?>, FieldAccess> classToAccess = new ConcurrentHashMap<>();

    // 缓存每个类的 FieldAccess，双重检查避免重复创建
    public static FieldAccess getClassFieldAccess(Class<?> clazz) {
        FieldAccess fieldAccess = classToAccess.get(clazz);
        if (fieldAccess == null) {
            // Locking on the class and reading the map again means concurrent first calls for one
            // class build its FieldAccess only once; later calls skip the lock.
            synchronized (clazz) {
                fieldAccess = classToAccess.get(clazz);
                if (fieldAccess == null) {
                    fieldAccess = FieldAccess.get(clazz);
                    classToAccess.put(clazz, fieldAccess);
                }
            }
        }
        return fieldAccess;
    }

    public static String classFieldsToBiLog(Object o, Class<?> clazz) throws IllegalAccessException {
        FieldAccess fieldAccess = ReflectUtil.getClassFieldAccess(clazz);
        if (fieldAccess == null) {
            throw new RuntimeException("class field access is null,className=" + clazz.getName());
        }
        StringBuilder msg = new StringBuilder();
        // Each field adds its value and then a '|'. A null value leaves an empty slot and String
        // values are trimmed, so ' a ', null and 5 give 'a||5|', and dropping the last '|' leaves
        // 'a||5'. At least one field is needed for that final trim.
        for (Field field : fieldAccess.getFields()) {
            Object fieldValue = field.get(o);
            if (fieldValue != null) {
                if (field.getType() ==String.class){
                    msg.append(String.valueOf(fieldValue).trim());
                }else {
                    msg.append(fieldValue);
                }
            }
            msg.append('|');
        }
        // 去除掉最后一个字符
        return msg.substring(0, msg.length() - 1);
    }

}
