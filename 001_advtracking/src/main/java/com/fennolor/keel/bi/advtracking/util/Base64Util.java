/*
 * Thin wrappers over the JDK's standard Base64 codec; decode rejects text outside that alphabet
 * with IllegalArgumentException.
 */
package com.fennolor.keel.bi.advtracking.util;

import java.util.Base64;

public class Base64Util {

    public static byte[] decode(String content) {
        return Base64.getDecoder().decode(content);
    }

    public static String encode(byte[] content) {
        return Base64.getEncoder().encodeToString(content);
    }
}
