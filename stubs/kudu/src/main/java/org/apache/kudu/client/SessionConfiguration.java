package org.apache.kudu.client;

/**
 * Stand-in (stubs/kudu) for kudu-client's SessionConfiguration: only the flush mode 003_com sets.
 */
public interface SessionConfiguration {
    enum FlushMode {
        MANUAL_FLUSH
    }
}
