package org.apache.kudu.client;

/**
 * Stand-in (stubs/kudu) for kudu-client's OperationResponse: the answer to one flushed operation.
 * The stand-in has no keys or constraints to break, so a row it writes has no row error.
 */
public class OperationResponse {
    OperationResponse() {
    }

    public boolean hasRowError() {
        return false;
    }

    public Object getRowError() {
        return null;
    }
}
