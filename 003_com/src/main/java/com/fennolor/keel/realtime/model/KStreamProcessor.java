/*
 * Names two processor kinds, each holding a lowercase string that getValue returns.
 */
package com.fennolor.keel.realtime.model;

public enum KStreamProcessor {
    DEFAULT("default"),
    JSON("json");

    private String value;

    KStreamProcessor(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
