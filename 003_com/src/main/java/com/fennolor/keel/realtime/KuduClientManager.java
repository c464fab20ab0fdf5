/*
 * Holds one Kudu client and one shared session for the Kudu sink, which init() builds from the
 * configured master addresses. The session uses manual flushing, so applied operations stay
 * buffered until a caller flushes. Its buffer holds sink threads times sink_record_limit
 * operations; for example, 4 × 1000 = 4000. Config and KStreamManager must be initialized first.
 */
package com.fennolor.keel.realtime;

import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduException;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.SessionConfiguration;

public class KuduClientManager {

    private static final KuduClientManager INSTANCE = new KuduClientManager();
    KuduClient kuduClient;
    KuduSession kuduSession;

    public static KuduClientManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        KuduClient.KuduClientBuilder kuduClientBuilder = new KuduClient.KuduClientBuilder(Config.getInstance().getKuduMasters());
        kuduClient = kuduClientBuilder.build();
        kuduSession = kuduClient.newSession();
        kuduSession.setFlushMode(SessionConfiguration.FlushMode.MANUAL_FLUSH);
        kuduSession.setMutationBufferSpace(KStreamManager.getInstance().getKafkaToNumStreamThreads() * Config.getInstance().getSinkRecordLimit());
    }

    public KuduSession getKuduSession() {
        return kuduSession;
    }

    /**
     * Logs and returns null when opening fails, so callers must check for null.
     */
    public KuduTable getKuduTable(String tableName) {
        try {
            return kuduClient.openTable(tableName);
        } catch (KuduException e) {
            RealTimeLoggerManager.logger().error("open kudu table exception,tableName={}", tableName, e);
            return null;
        }
    }
}
