/*
 * String helpers: a separator split that keeps empty fields, and first-letter capitalising by
 * ASCII arithmetic.
 */
package com.fennolor.keel.realtime.utils;

import java.util.ArrayList;
import java.util.List;

public class Utils {
    public static List<String> splitString(String line, char sep) {
        if (null == line)
            return null;

        List<String> ret = new ArrayList<>();
        int position = -1;

        int size = line.length();
        // Each separator closes a field, so "a,,b" gives [a, , b]; the tail is added after the
        // loop, so "" gives one empty field.
        for (int index = 0; index < size; index++) {
            if (line.charAt(index) == (sep)) {
                ret.add(line.substring(position + 1, index));
                position = index;
            }
        }

        ret.add(line.substring(position + 1));
        return ret;
    }

    public static String toUpperCase(String str){
        char[] cs = str.toCharArray();
        // Subtracting 32 turns an ASCII lowercase letter uppercase, so "abc" becomes "Abc"; an
        // empty string throws.
        cs[0]-=32;
        return String.valueOf(cs);

    }
}
