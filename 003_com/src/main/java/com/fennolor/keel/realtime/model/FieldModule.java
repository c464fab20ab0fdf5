/*
 * Mutable settings for one field check, filled through setters and read through getters. Booleans
 * start false and range bounds start 0, so a check whose settings set neither flag nor bounds
 * behaves as optional with range 0 to 0.
 */
package com.fennolor.keel.realtime.model;

import java.util.HashSet;
import java.util.Set;

/**
 * One field check of bilogs.xml; index is 0-based in the split log line.
 */
public class FieldModule {
    private String name;
    private FieldType type;
    /**
     * Used directly as a position in the split line, with no offset applied.
     */
    private int index;
    private boolean notNull;
    private boolean abandoned;
    private ModeType mode;
    /**
     * Plain ints, so 0 is the default and cannot be told apart from an explicit bound of 0.
     */
    private int rangeMin;
    private int rangeMax;
    /**
     * Has no setter; callers add allowed values through getValues, which returns this same set.
     * Because it is a set, duplicate values collapse to one.
     */
    private final Set<String> values = new HashSet<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FieldType getType() {
        return type;
    }

    public void setType(FieldType type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isNotNull() {
        return notNull;
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public boolean isAbandoned() {
        return abandoned;
    }

    public void setAbandoned(boolean abandoned) {
        this.abandoned = abandoned;
    }

    public ModeType getMode() {
        return mode;
    }

    public void setMode(ModeType mode) {
        this.mode = mode;
    }

    public int getRangeMin() {
        return rangeMin;
    }

    public void setRangeMin(int rangeMin) {
        this.rangeMin = rangeMin;
    }

    public int getRangeMax() {
        return rangeMax;
    }

    public void setRangeMax(int rangeMax) {
        this.rangeMax = rangeMax;
    }

    public Set<String> getValues() {
        return values;
    }
}
