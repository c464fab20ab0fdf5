package org.apache.kudu.client;

import org.apache.kudu.Schema;

/**
 * Stand-in (stubs/kudu) for kudu-client's KuduTable: a table of kudu-tables.txt.
 */
public class KuduTable {
    final String name;
    private final Schema schema;

    KuduTable(String name, Schema schema) {
        this.name = name;
        this.schema = schema;
    }

    public Schema getSchema() {
        return schema;
    }

    public Insert newInsert() {
        return new Insert(this);
    }
}
