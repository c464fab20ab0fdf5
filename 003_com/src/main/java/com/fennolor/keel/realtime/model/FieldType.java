/*
 * Enumerates five field value kinds: int, string, datetime, boolean and long.
 */
package com.fennolor.keel.realtime.model;

public enum FieldType {
    INT,
    STRING,
    DATETIME,
    BOOLEAN,
    LONG;
}
