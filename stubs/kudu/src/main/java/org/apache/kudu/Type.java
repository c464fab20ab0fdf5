package org.apache.kudu;

/**
 * Stand-in (stubs/kudu) for kudu-client's column types: only the types 003_com's KuduSink names.
 */
public enum Type {
    STRING, INT8, INT16, INT32, INT64, BOOL, FLOAT, DOUBLE
}
