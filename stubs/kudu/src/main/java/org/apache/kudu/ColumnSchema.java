package org.apache.kudu;

/**
 * Stand-in (stubs/kudu) for kudu-client's ColumnSchema: a column's name and type, read from
 * kudu-tables.txt.
 */
public class ColumnSchema {
    private final String name;
    private final Type type;

    public ColumnSchema(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }
}
