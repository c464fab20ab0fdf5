package org.apache.kudu;

import java.util.List;

/**
 * Stand-in (stubs/kudu) for kudu-client's Schema: a table's columns in order.
 */
public class Schema {
    private final List<ColumnSchema> columns;

    public Schema(List<ColumnSchema> columns) {
        this.columns = columns;
    }

    public List<ColumnSchema> getColumns() {
        return columns;
    }
}
