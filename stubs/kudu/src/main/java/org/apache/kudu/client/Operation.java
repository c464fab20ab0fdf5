package org.apache.kudu.client;

/**
 * Stand-in (stubs/kudu) for kudu-client's Operation: one row for one table.
 */
public abstract class Operation {
    final KuduTable table;
    private final PartialRow row;

    Operation(KuduTable table) {
        this.table = table;
        this.row = new PartialRow(table.getSchema());
    }

    public PartialRow getRow() {
        return row;
    }
}
