package org.apache.kudu.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Schema;
import org.apache.kudu.Type;

/**
 * Stand-in (stubs/kudu) for kudu-client's KuduClient: Kudu has no server on these machines. The
 * master addresses are ignored; the tables and their columns are read from kudu-tables.txt on the
 * classpath (one table a line: full name, then name:TYPE per column), and a session's flush appends
 * the rows to kudu-data/&lt;table&gt;.tsv in the working folder.
 */
public class KuduClient {
    private final Map<String, Schema> tables = new HashMap<>();

    private KuduClient() {
        // Without kudu-tables.txt on the classpath, build throws NullPointerException, and an
        // unknown TYPE name throws IllegalArgumentException.
        try (InputStream in = KuduClient.class.getResourceAsStream("/kudu-tables.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] parts = line.trim().split("\\s+");
                if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                    continue;
                }
                List<ColumnSchema> columns = new ArrayList<>();
                for (int i = 1; i < parts.length; i++) {
                    String[] column = parts[i].split(":");
                    columns.add(new ColumnSchema(column[0], Type.valueOf(column[1])));
                }
                tables.put(parts[0], new Schema(columns));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public KuduSession newSession() {
        return new KuduSession();
    }

    public KuduTable openTable(String name) throws KuduException {
        Schema schema = tables.get(name);
        if (schema == null) {
            throw new KuduException("the table does not exist: " + name, null);
        }
        return new KuduTable(name, schema);
    }

    public static class KuduClientBuilder {
        public KuduClientBuilder(String masterAddresses) {
        }

        public KuduClient build() {
            return new KuduClient();
        }
    }
}
