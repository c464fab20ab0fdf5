package org.apache.kudu.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.kudu.ColumnSchema;

/**
 * Stand-in (stubs/kudu) for kudu-client's KuduSession, always in manual flush: apply keeps the
 * operation, flush appends the kept rows to kudu-data/&lt;table&gt;.tsv in the working folder (tab
 * separated, null as \N; a new file starts with the column names) and answers one response a
 * row. Flush mode and buffer space are accepted and not used.
 */
public class KuduSession implements SessionConfiguration {
    private final List<Operation> operations = new ArrayList<>();

    KuduSession() {
    }

    public void setFlushMode(FlushMode flushMode) {
    }

    public void setMutationBufferSpace(int numOps) {
    }

    public synchronized void apply(Operation operation) {
        operations.add(operation);
    }

    public synchronized List<OperationResponse> flush() throws KuduException {
        List<OperationResponse> responses = new ArrayList<>();
        try {
            Path dir = Files.createDirectories(Paths.get("kudu-data"));
            for (Operation operation : operations) {
                Path file = dir.resolve(operation.table.name + ".tsv");
                // An existing file is appended to as it is, and its header is not checked against
                // the current schema.
                if (Files.notExists(file)) {
                    write(file, operation.table.getSchema().getColumns().stream().map(ColumnSchema::getName).toArray());
                }
                write(file, operation.getRow().values);
                responses.add(new OperationResponse());
            }
            operations.clear();
            return responses;
        } catch (IOException e) {
            throw new KuduException("flush failed", e);
        }
    }

    private static void write(Path file, Object[] values) throws IOException {
        String line = Arrays.stream(values).map(v -> v == null ? "\\N" : v.toString()).collect(Collectors.joining("\t")) + "\n";
        Files.write(file, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
