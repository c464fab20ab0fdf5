/*
 * Keeps values unchecked for type or nullability, unlike kudu-client, which throws
 * IllegalArgumentException on a wrong type or a null for a non-nullable column.
 */
package org.apache.kudu.client;

import java.util.List;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Schema;

/**
 * Stand-in (stubs/kudu) for kudu-client's PartialRow: the values by column position; a column not
 * set, or set null, stays null. An unknown column name throws IllegalArgumentException.
 */
public class PartialRow {
    private final List<ColumnSchema> columns;
    final Object[] values;

    PartialRow(Schema schema) {
        this.columns = schema.getColumns();
        this.values = new Object[columns.size()];
    }

    public void addString(String name, String val) {
        set(name, val);
    }

    public void addByte(String name, byte val) {
        set(name, val);
    }

    public void addShort(String name, short val) {
        set(name, val);
    }

    public void addInt(String name, int val) {
        set(name, val);
    }

    public void addLong(String name, long val) {
        set(name, val);
    }

    public void addBoolean(String name, boolean val) {
        set(name, val);
    }

    public void addFloat(String name, float val) {
        set(name, val);
    }

    public void addDouble(String name, double val) {
        set(name, val);
    }

    public void setNull(String name) {
        set(name, null);
    }

    private void set(String name, Object val) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().equals(name)) {
                values[i] = val;
                return;
            }
        }
        throw new IllegalArgumentException("unknown column: " + name);
    }
}
