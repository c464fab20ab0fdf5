/*
 * Buffers parsed log rows in memory and writes them to Kudu in batches. init builds, for each
 * stream thread index, one queue per accepted log type. addRealTimeLog picks the queue from the
 * calling thread's name and, once that queue passes the configured record limit, drains it into
 * sink. sink maps each row's string fields onto the target table's columns by position, converts
 * them with coerceAndSet, optionally mirrors the row into a backup table, then flushes the shared
 * Kudu session. stop drains the remaining queues the same way, and because sink is synchronized,
 * threads sharing the one session write one batch at a time.
 */
package com.fennolor.keel.realtime.db.sink;

import com.fennolor.keel.realtime.Config;
import com.fennolor.keel.realtime.KStreamManager;
import com.fennolor.keel.realtime.KuduClientManager;
import com.fennolor.keel.realtime.RealTimeLoggerManager;
import com.fennolor.keel.realtime.handler.LogHandler;
import com.fennolor.keel.realtime.handler.kudu.ActiveLogHandler;
import com.fennolor.keel.realtime.handler.kudu.AddcashLogHandler;
import com.fennolor.keel.realtime.handler.kudu.AddeviceidLogHandler;
import com.fennolor.keel.realtime.handler.kudu.AdeventLogHandler;
import com.fennolor.keel.realtime.handler.kudu.DefaultKuduLogHandler;
import com.fennolor.keel.realtime.handler.kudu.DownloaderStepHandler;
import com.fennolor.keel.realtime.handler.kudu.InAppEventLogHandler;
import com.fennolor.keel.realtime.handler.kudu.ReinstallLogHandler;
import com.fennolor.keel.realtime.handler.kudu.RoleloginLogHandler;
import com.fennolor.keel.realtime.handler.kudu.SdkSteplogreportLogHandler;
import com.fennolor.keel.realtime.handler.kudu.StepLogReportLogHandler;
import com.fennolor.keel.realtime.handler.kudu.ZlclickLogHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.Insert;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.OperationResponse;
import org.apache.kudu.client.PartialRow;

public class KuduSink implements Sink {
    /**
     * Shared by all threads and keyed only by log type. init overwrites the entry on every thread
     * pass, so the handler from the last pass is the one kept.
     */
    private final Map<String, LogHandler>                             logType2Handlers = new HashMap<>();
    /**
     * The outer key is a stream thread index, from zero up to the thread count minus one, and each
     * index owns its own queue per log type.
     */
    private final Map<Integer, Map<String, LinkedBlockingQueue<List<String>>>> thread2Caches   = new HashMap<>();

    private final KuduSession kuduSession;
    private final Set<String> noKuduLogTypes;

    public KuduSink(Set<String> noKuduLogTypes) {
        this.kuduSession = KuduClientManager.getInstance().getKuduSession();
        this.noKuduLogTypes = noKuduLogTypes;
    }

    public void init(Set<String> logTypes) {
        // Must run before addRealTimeLog. The thread count read here is the same modulus
        // addRealTimeLog uses to pick a map.
        for (int i = 0; i < KStreamManager.getInstance().getKafkaToNumStreamThreads(); i++) {
            Map<String, LinkedBlockingQueue<List<String>>> logType2Caches = new HashMap<>();
            for (String logType : logTypes) {
                // Types excluded here get no queue, so addRealTimeLog silently drops their rows.
                if (noKuduLogTypes.contains(logType)) {
                    continue;
                }
                LogHandler logHandler = newHandlerInstance(logType);
                if (logHandler == null) {
                    continue;
                }
                this.logType2Handlers.put(logType, logHandler);
                LinkedBlockingQueue<List<String>> logCache = new LinkedBlockingQueue<>();
                logType2Caches.put(logType, logCache);
            }
            this.thread2Caches.put(i, logType2Caches);
        }
    }

    @Override
    public LogHandler getLogHandler(String logType) {
        return logType2Handlers.get(logType);
    }

    @Override
    public Map<Integer, Map<String, LinkedBlockingQueue<List<String>>>> getThread2Caches() {
        return thread2Caches;
    }

    @Override
    public synchronized void sink(LogHandler logHandler, LinkedBlockingQueue<List<String>> sinkLogs) {
        String tableName = logHandler.getRealTimeLogTableName();
        // Counted once up front: the loop removes exactly this many rows, and the same number is
        // reported in the logs.
        int count = sinkLogs.size();
        try {
            // The table and its column list are looked up once per batch, not once per row.
            KuduTable kuduTable = KuduClientManager.getInstance().getKuduTable(getFullTableName(tableName));
            List<ColumnSchema> columns = kuduTable.getSchema().getColumns();
            int columnLength = columns.size();
            for (int i = 0; i < count; i++) {
                List<String> sinkLog = sinkLogs.remove();
                // Each row has its own try, so a conversion error in one field loses only that
                // row, which is logged with its fields, and the batch goes on.
                try {
                    // Fields pair with columns by position. Extra fields beyond the schema are
                    // dropped, and when a row is shorter the trailing columns are left unset; for
                    // example, 12 fields against 10 columns writes the first 10.
                    int sinkLogLength = Math.min(sinkLog.size(), columnLength);
                    Insert insert = kuduTable.newInsert();
                    PartialRow row = insert.getRow();
                    for (int j = 0; j < sinkLogLength; j++) {
                        coerceAndSet(sinkLog.get(j), columns.get(j), row);
                    }
                    kuduSession.apply(insert);
                    // 备份kudu表
                    String backupTableName = Config.getInstance().getKuduBackupTableName(tableName);
                    if (backupTableName != null) {
                        KuduTable kuduBackupTable = KuduClientManager.getInstance().getKuduTable(getFullTableName(backupTableName));
                        List<ColumnSchema> backupTableColumns = kuduBackupTable.getSchema().getColumns();
                        Insert backupTableInsert = kuduBackupTable.newInsert();
                        PartialRow backupRow = backupTableInsert.getRow();
                        // The backup row reuses the length computed against the primary table, so
                        // its columns are matched by the same positions.
                        for (int j = 0; j < sinkLogLength; j++) {
                            coerceAndSet(sinkLog.get(j), backupTableColumns.get(j), backupRow);
                        }
                        kuduSession.apply(backupTableInsert);
                    }
                } catch (Exception e) {
                    RealTimeLoggerManager.logger().warn("KuduSink.sink@add kudu insert " +
                            "operation failed|table_name={}|logFields={}", tableName, sinkLog, e);
                }
            }
            // There is one flush per batch. Each returned response that carries a row error is
            // counted and logged, and the summary below still reports the full count alongside
            // that error count.
            List<OperationResponse> responses = kuduSession.flush();
            int errorCount = 0;
            for (OperationResponse response : responses) {
                if (response.hasRowError()) {
                    errorCount++;
                    RealTimeLoggerManager.logger().warn("KuduSink.sink@insert row failed|table_name={}|error={}",
                            tableName, response.getRowError());
                }
            }
            RealTimeLoggerManager.logger().info("KuduSink.sink@insert logs success|table_name={}|count={}|errors={}",
                    tableName, count, errorCount);
        } catch (Exception e) {
            // A failure outside the per-row try, such as a missing table or a failed flush, ends
            // the rest of the batch, and rows already removed from the queue are not put back.
            RealTimeLoggerManager.logger().error("KuduSink.sink@insert error|table_name={}|count={}", tableName, count, e);
        }
    }

    public void addRealTimeLog(String logType, List<String> log) {
        String threadName = Thread.currentThread().getName();
        int threadNum = 0;
        try {
            // The number after the last hyphen in the thread name is the thread index; for a name
            // ending in -3 with two stream threads, 3 % 2 picks map 1. If parsing fails, the index
            // stays 0 and map 0 is used.
            threadNum = Integer.parseInt(threadName.substring(threadName.lastIndexOf("-") + 1));
        } catch (Exception e) {
            RealTimeLoggerManager.logger().error(String.format(
                    "KuduSink.addRealTimeLog@consumer thread name format invalid|threadName=%s", threadName));
        }

        Map<String, LinkedBlockingQueue<List<String>>> logType2Caches =
                thread2Caches.get(threadNum % KStreamManager.getInstance().getKafkaToNumStreamThreads());
        // This is null when init has not built a map for this index, for instance before init
        // runs.
        if (logType2Caches == null) {
            RealTimeLoggerManager.logger().error(
                    "KuduSink.addRealTimeLog@consumer thread map not exist|threadName={}|threadNum={}",
                    threadName, threadNum);
            return;
        }

        LinkedBlockingQueue<List<String>> logs = logType2Caches.get(logType);
        // Log types that init skipped have no queue and are ignored without logging.
        if (logs == null) {
            return;
        }

        try {
            logs.put(log);
            // The batch is written only once the size exceeds the limit, so with a limit of 100
            // the 101st row triggers a sink of all 101 rows. The write happens on the calling
            // thread.
            if (logs.size() > Config.getInstance().getSinkRecordLimit()) {
                LinkedBlockingQueue<List<String>> sinkLogs = new LinkedBlockingQueue<>();
                // Draining into a fresh queue empties the thread's cache before sink runs, so new
                // rows start a new batch.
                logs.drainTo(sinkLogs);
                LogHandler handler = getLogHandler(logType);
                sink(handler, sinkLogs);
            }
        } catch (Exception e) {
            RealTimeLoggerManager.logger().error(
                    "KuduSink.addRealTimeLog@add log failed|log_type={}|log={}", logType, log, e);
        }
    }

    /**
     * Flushes the rows still buffered below the limit, with one sink call per non-empty queue
     * across all thread maps.
     */
    public void stop() {
        for (Map.Entry<Integer, Map<String, LinkedBlockingQueue<List<String>>>> threadMap : thread2Caches.entrySet()) {
            for (Map.Entry<String, LinkedBlockingQueue<List<String>>> entry : threadMap.getValue().entrySet()) {
                LinkedBlockingQueue<List<String>> logCache = entry.getValue();
                if (! logCache.isEmpty()) {
                    LinkedBlockingQueue<List<String>> sinkLogs = new LinkedBlockingQueue<>();
                    logCache.drainTo(sinkLogs);
                    LogHandler handler = getLogHandler(entry.getKey());
                    sink(handler, sinkLogs);
                }
            }
        }
    }

    /**
     * Several log types share a handler class, and any type not listed gets a
     * DefaultKuduLogHandler built with its own name, so this never returns null.
     */
    public LogHandler newHandlerInstance(String logType) {
        switch (logType) {
            case "userlogin":
            case "userheartbeat":
            case "userlogout":
                return new ActiveLogHandler();
            case "addcash":
                return new AddcashLogHandler();
            case "adevent":
                return new AdeventLogHandler();
            case "addeviceid":
                return new AddeviceidLogHandler();
            case "deviceactive":
            case "steplogreport":
                return new StepLogReportLogHandler();
            case "reinstall":
                return new ReinstallLogHandler();
            case "inappevent":
                return new InAppEventLogHandler();
            case "downloaderstep":
                return new DownloaderStepHandler();
            case "rolelogin":
                return new RoleloginLogHandler();
            case "sdksteplogreport":
                return new SdkSteplogreportLogHandler();
            case "zlclick":
                return new ZlclickLogHandler();
            default:
                return new DefaultKuduLogHandler(logType);
        }
    }

    /**
     * Coerce {@code rawVal} to the Kudu type of {@code column} and set it on
     * {@code row}. Empty or null values of non-string columns are stored as
     * null; columns of unsupported types are skipped.
     */
    private void coerceAndSet(String rawVal, ColumnSchema column,
                              org.apache.kudu.client.PartialRow row) throws Exception {
        // Number parsing throws NumberFormatException on malformed text, which sink catches to
        // skip the whole row. A boolean instead becomes false for any text other than true,
        // ignoring case.
        switch (column.getType()) {
            case STRING:
                // pass the raw string through unchanged
                row.addString(column.getName(), rawVal);
                break;
            case INT8:
                if (rawVal == null || rawVal.isEmpty()) {
                    row.setNull(column.getName());
                } else {
                    row.addByte(column.getName(), Byte.parseByte(rawVal));
                }
                break;
            case INT16:
                if (rawVal == null || rawVal.isEmpty()) {
                    row.setNull(column.getName());
                } else {
                    row.addShort(column.getName(), Short.parseShort(rawVal));
                }
                break;
            case INT32:
                if (rawVal == null || rawVal.isEmpty()) {
                    row.setNull(column.getName());
                } else {
                    row.addInt(column.getName(), Integer.parseInt(rawVal));
                }
                break;
            case INT64:
                if (rawVal == null || rawVal.isEmpty()) {
                    row.setNull(column.getName());
                } else {
                    row.addLong(column.getName(), Long.parseLong(rawVal));
                }
                break;
            case BOOL:
                if (rawVal == null || rawVal.isEmpty()) {
                    row.setNull(column.getName());
                } else {
                    row.addBoolean(column.getName(), Boolean.parseBoolean(rawVal));
                }
                break;
            case FLOAT:
                if (rawVal == null || rawVal.isEmpty()) {
                    row.setNull(column.getName());
                } else {
                    row.addFloat(column.getName(), Float.parseFloat(rawVal));
                }
                break;
            case DOUBLE:
                if (rawVal == null || rawVal.isEmpty()) {
                    row.setNull(column.getName());
                } else {
                    row.addDouble(column.getName(), Double.parseDouble(rawVal));
                }
                break;
            default:
                // The column is left unset on the row rather than failing the insert.
                RealTimeLoggerManager.logger().warn(
                        "got unknown type {} for rawVal '{}'-- ignoring this column",
                        column.getType(), rawVal);
                break;
        }
    }

    /**
     * Prefixes the configured database name, and adds impala:: unless tables are flagged as
     * created without Impala. With database db and table t, the result is impala::db.t or db.t.
     */
    private String getFullTableName(String tableName) {
        if (Config.getInstance().getKuduTableWithoutImpala()) {
            return (Config.getInstance().getKuduDbName() + "." + tableName);
        }
        return ("impala::" + Config.getInstance().getKuduDbName() + "." + tableName);
    }
}
