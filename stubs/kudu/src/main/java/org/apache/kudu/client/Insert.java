package org.apache.kudu.client;

/**
 * Stand-in (stubs/kudu) for kudu-client's Insert.
 */
public class Insert extends Operation {
    Insert(KuduTable table) {
        super(table);
    }
}
