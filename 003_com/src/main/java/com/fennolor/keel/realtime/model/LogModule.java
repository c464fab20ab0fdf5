package com.fennolor.keel.realtime.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One bean of bilogs.xml: a log type and the checks on its fields.
 */
public class LogModule {
    private String name;
    /**
     * Final; callers add through getFields, and the order of adding is kept.
     */
    private final List<FieldModule> fields = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FieldModule> getFields() {
        return fields;
    }
}
