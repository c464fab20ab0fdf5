package org.apache.kudu.client;

/**
 * Stand-in (stubs/kudu) for kudu-client's KuduException: an unknown table or a failed write.
 */
public class KuduException extends Exception {
    public KuduException(String message, Throwable cause) {
        super(message, cause);
    }
}
