/*
 * Buffers formatted log rows per consumer-thread slot and per log type, and writes them to MySQL
 * in JDBC batches. init builds one handler per known log type and one queue per type for each
 * configured stream-thread slot. It must run before any other call. addRealTimeLog picks a slot
 * from the calling thread's name, queues the row, and flushes that queue through sink once it
 * passes the configured record limit. A periodic task (through getThread2Caches) and stop flush
 * the rest. sink binds each row with the handler's prepared statement, commits once per batch, and
 * re-queues rows only on connection-type failures.
 */
package com.fennolor.keel.realtime.db.sink;

import com.fennolor.keel.realtime.Config;
import com.fennolor.keel.realtime.KStreamManager;
import com.fennolor.keel.realtime.RealTimeLoggerManager;
import com.fennolor.keel.realtime.db.HikariCPDataSource;
import com.fennolor.keel.realtime.handler.LogHandler;
import com.fennolor.keel.realtime.handler.mysql.ActiveClientLogHandler;
import com.fennolor.keel.realtime.handler.mysql.ActiveLogHandler;
import com.fennolor.keel.realtime.handler.mysql.AddcashLogHandler;
import com.fennolor.keel.realtime.handler.mysql.AuAnyLogHandler;
import com.fennolor.keel.realtime.handler.mysql.CityCountLogHandler;
import com.fennolor.keel.realtime.handler.mysql.DeviceActiveLogHandler;
import com.fennolor.keel.realtime.handler.mysql.MySQLLogHandler;
import com.fennolor.keel.realtime.handler.mysql.OnlinenumLogHandler;
import com.fennolor.keel.realtime.handler.mysql.RoleCreateLogHandler;
import com.fennolor.keel.realtime.handler.mysql.RoleLogoutLogHandler;
import com.fennolor.keel.realtime.handler.mysql.StepLogReportLogHandler;
import com.fennolor.keel.realtime.handler.mysql.WarningLogHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransientException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class MysqlSink implements Sink
{

    /**
     * One handler per log type, shared by all thread slots. init creates a fresh instance on every
     * slot pass and the last one stays, so each type maps to exactly one handler instance.
     */
    private final Map<String, LogHandler> logType2Handlers = new HashMap<>();
    /**
     * Keyed by slot index, from 0 to the stream-thread count minus one, and each slot maps a log
     * type to its row queue. Entries are added only in init and afterwards only read; the queues
     * themselves take the concurrent puts and drains.
     */
    private final Map<Integer, Map<String, LinkedBlockingQueue<List<String>>>> thread2Caches = new HashMap<>();

    public void init(Set<String> logTypes)
    {
        for (int i = 0; i < KStreamManager.getInstance().getKafkaToNumStreamThreads(); i++)
        {
            Map<String, LinkedBlockingQueue<List<String>>> logType2Caches = new HashMap<>();
            for (String logType : logTypes)
            {
                LogHandler logHandler = newHandlerInstance(logType);
                // Log types with no handler get neither a handler nor a queue, so their rows are
                // later dropped by addRealTimeLog.
                if (logHandler == null)
                {
                    continue;
                }
                logType2Handlers.put(logType, logHandler);
                LinkedBlockingQueue<List<String>> logCache = new LinkedBlockingQueue<>();
                logType2Caches.put(logType, logCache);
            }
            thread2Caches.put(i, logType2Caches);
        }
    }

    @Override
    public LogHandler getLogHandler(String logType)
    {
        // Returns null for a log type that init did not register.
        return logType2Handlers.get(logType);
    }


    @Override
    public Map<Integer, Map<String, LinkedBlockingQueue<List<String>>>> getThread2Caches()
    {
        return thread2Caches;
    }

    @Override
    public void sink(LogHandler logHandler, LinkedBlockingQueue<List<String>> sinkLogs)
    {
        String tableName = logHandler.getRealTimeLogTableName();
        // Counted before binding, so both the success and the error log report the number of
        // drained rows.
        int count = sinkLogs.size();
        String preparedStatement = ((MySQLLogHandler) logHandler).getMySQLPreparedStatement();
        // Without a statement the drained rows are only logged and then dropped; they are not put
        // back in any queue.
        if (preparedStatement == null || preparedStatement.isEmpty())
        {
            RealTimeLoggerManager.logger().error("log prepare statement is null,tableName={}", tableName);
        } else
        {
            // Any failure in getting the connection, binding, batching or committing is logged
            // with the table and count. When the write may work later (no free pooled connection,
            // a lost connection, a rolled-back transaction) the drained rows go back into thread
            // slot 0's cache of the log type for a later flush; a fault in the rows is not retried.
            try (Connection connection = HikariCPDataSource.getInstance().getHikariCPDataSource().getConnection();
                 PreparedStatement pStmt = connection.prepareStatement(preparedStatement))
            {
                // Rows are bound in queue order into one batch, so the whole drain costs a single
                // executeBatch and a single commit.
                for (List<String> logFields : sinkLogs)
                {
                    ((MySQLLogHandler) logHandler).addMySQLPreparedStatement(pStmt, logFields);
                    pStmt.addBatch();
                }
                pStmt.executeBatch();
                pStmt.getConnection().commit(); // 必须得提交事务
                RealTimeLoggerManager.logger().info(String.format("MysqlSink.run@insert logs success|table_name=%s|count=%d", tableName, count));
            } catch (Exception e)
            {
                RealTimeLoggerManager.logger().error(String.format("MysqlSink.sink@insert error|table_name=%s|count=%d", tableName, count), e);
                // Only the exception and its direct cause are checked; a deeper cause or any other
                // exception type loses the drained rows.
                if (isTransient(e) || isTransient(e.getCause()))
                {
                    // Finds the log type by handler identity. Each type has its own instance, so
                    // at most one queue receives the rows.
                    for (Map.Entry<String, LogHandler> entry : logType2Handlers.entrySet())
                    {
                        if (entry.getValue() == logHandler)
                        {
                            thread2Caches.get(0).get(entry.getKey()).addAll(sinkLogs);
                        }
                    }
                }
            }
        }
    }

    /**
     * SQLTransientException also matches its subclasses, such as the connection-timeout and
     * transaction-rollback exceptions.
     */
    private static boolean isTransient(Throwable e)
    {
        return e instanceof SQLTransientException || e instanceof SQLNonTransientConnectionException;
    }

    public void addRealTimeLog(String logType, List<String> log)
    {
        String threadName = Thread.currentThread().getName();
        int threadNum = 0;
        try
        {
            // Uses the digits after the last '-' in the thread name. For example, a name ending in
            // '-3' gives 3, which maps to slot 1 when there are 2 slots. A name with no numeric
            // tail is logged and falls back to slot 0.
            threadNum = Integer.parseInt(threadName.substring(threadName.lastIndexOf("-") + 1));
        } catch (Exception e)
        {
            RealTimeLoggerManager.logger().error(String.format("MysqlSink.addRealTimeLog@consumer thread name format invalid|threadName=%s", threadName));
        }
        Map<String, LinkedBlockingQueue<List<String>>> logType2Caches = thread2Caches.get(threadNum % KStreamManager.getInstance().getKafkaToNumStreamThreads());
        // Null only when init has not built the computed slot.
        if (logType2Caches == null)
        {
            RealTimeLoggerManager.logger().error("MysqlSink.addRealTimeLog@consumer thread map not exist|threadName={}|threadNum={}", threadName, threadNum);
            return;
        }

        LinkedBlockingQueue<List<String>> logs = logType2Caches.get(logType);
        // Types without a handler have no queue, so the row is dropped without a log line.
        if (logs == null)
        {
            return;
        }
        try
        {
            logs.put(log);

            // Flushes once the queue holds more rows than the limit: with a limit of 500, the
            // 501st row triggers it. drainTo moves everything queued at that moment into a private
            // queue, so later rows go on into the shared one while the insert runs on the calling
            // consumer thread.
            if (logs.size() > Config.getInstance().getSinkRecordLimit())
            {
                LinkedBlockingQueue<List<String>> sinkLogs = new LinkedBlockingQueue<>();
                logs.drainTo(sinkLogs);
                MySQLLogHandler handler = (MySQLLogHandler)getLogHandler(logType);
                sink(handler, sinkLogs);
            }

        } catch (Exception e)
        {
            RealTimeLoggerManager.logger().error("MysqlSink.addRealTimeLog@add log failed|log_type={}|log={}", logType, log, e);
        }
    }

    /**
     * Flushes every non-empty queue of every slot, whatever the record limit, with one sink call
     * per queue.
     */
    public void stop()
    {
        for (Map.Entry<Integer, Map<String, LinkedBlockingQueue<List<String>>>> threadMap : thread2Caches.entrySet())
        {
            for (Map.Entry<String, LinkedBlockingQueue<List<String>>> entry : threadMap.getValue().entrySet())
            {
                LinkedBlockingQueue<List<String>> logCache = entry.getValue();
                if (!logCache.isEmpty())
                {
                    LinkedBlockingQueue<List<String>> sinkLogs = new LinkedBlockingQueue<>();
                    logCache.drainTo(sinkLogs);
                    MySQLLogHandler handler = (MySQLLogHandler)getLogHandler(entry.getKey());
                    sink(handler, sinkLogs);
                }
            }
        }
    }

    private String createStatement(String tableName, LinkedBlockingQueue<List<String>> logs) throws Exception
    {
        StringBuilder statement = new StringBuilder();
        statement.append(String.format("insert into %s values ", tableName));
        int len = logs.size();
        for (int i = 0; i < len; i++)
        {
            if (i != 0)
            {
                statement.append(",");
            }

            List<String> log = logs.remove();
            statement.append("(null"); // 自增id
            for (int j = 0; j < log.size(); j++)
            {
                statement.append(",").append("'").append(log.get(j)).append("'");
            }
            statement.append(")");
        }
        return statement.toString();
    }

    /***
     *
     * @param logType 日志分析主题
     * @return LogHandler
     */
    private LogHandler newHandlerInstance(String logType)
    {
        // Returns null for unknown types, which init uses to skip them. Several types share one
        // handler class, and the auany and warning types pass their own type name to the handler.
        switch (logType)
        {
            case "userlogin":
            case "userheartbeat":
            case "userlogout":
                return new ActiveLogHandler();
            case "steplogreport":
                // The step-report type gets a different handler only for this one configured
                // project value.
                if ("21800105".equals(Config.getInstance().getProject()))
                {
                    return new StepLogReportLogHandler();
                } else
                {
                    return new ActiveClientLogHandler();
                }
            case "addcash":
                return new AddcashLogHandler();
            case "onlinenum":
                return new OnlinenumLogHandler();
            case "citycount":
                return new CityCountLogHandler();
            case "auany_createuser":
            case "auany_userlogin":
            case "auany_createorder":
            case "auany_payorder":
            case "auany_transferorder":
                return new AuAnyLogHandler(logType);
            case "deviceactive":
                return new DeviceActiveLogHandler();
            case "rolecreate":
                return new RoleCreateLogHandler();
            case "rolelogout":
                return new RoleLogoutLogHandler();
            case "cardwarning":
            case "expwarning":
            case "fashionwarning":
            case "itemwarning":
            case "moneywarning":
            case "repuwarning":
            case "endorselevelwarning":
                return new WarningLogHandler(logType);
            default:
                return null;
        }
    }
}
