/*
 * Single-character string constants for building and splitting text.
 */
package com.fennolor.keel.bi.advtracking.constant;

public interface SymbolConstant {
    String ENGLISH_COMMA = ",";
    String ENGLISH_PERIOD = ".";
    String ENGLISH_BLANK = " ";
    String ENGLISH_COLON = ":";
    String ENGLISH_SEMICOLON = ";";
    String ENGLISH_SINGLE_QUOTES = "'";
    String ENGLISH_HYPHEN = "-";
    String ENGLISH_UNDER_SCORE = "_";
    String ENGLISH_PERCENT = "%";
    String ENGLISH_SLASH = "/";
    String ENGLISH_EQUAL = "=";
    String ENGLISH_AMPERSAND = "&";
    String ENGLISH_QUESTION_MARK = "?";
    /**
     * Backslash-escaped so that String.split and other regex methods treat the vertical bar
     * literally rather than as alternation.
     */
    String REGEX_ENGLISH_VERTICAL = "\\|";
}
