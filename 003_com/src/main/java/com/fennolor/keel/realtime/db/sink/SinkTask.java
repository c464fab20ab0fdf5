/*
 * Flushes the buffered rows of a Sink each time it runs. It walks every thread slot from
 * getThread2Caches, and for each log type whose queue is non-empty and below sinkRecordLimit it
 * drains the queue into a fresh one and passes it, with that type's handler, to sink.
 */
package com.fennolor.keel.realtime.db.sink;

import com.fennolor.keel.realtime.handler.LogHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class SinkTask implements Runnable
{

    private final int sinkRecordLimit;
    private final Sink dbSink;

    public SinkTask(int sinkRecordLimit, Sink dbSink)
    {
        this.sinkRecordLimit = sinkRecordLimit;
        this.dbSink = dbSink;
    }

    @Override
    public void run()
    {
        for (Map.Entry<Integer, Map<String, LinkedBlockingQueue<List<String>>>> threadMap : dbSink.getThread2Caches().entrySet())
        {

            for (Map.Entry<String, LinkedBlockingQueue<List<String>>> entry : threadMap.getValue().entrySet())
            {
                LinkedBlockingQueue<List<String>> logCache = entry.getValue();
                // Queues at or above the limit are skipped here. With a limit of 500, a queue of
                // 499 rows is flushed but one of 500 waits for the next put or run.
                if (!logCache.isEmpty() && logCache.size() < sinkRecordLimit)
                {
                    LinkedBlockingQueue<List<String>> sinkLogs = new LinkedBlockingQueue<>();
                    logCache.drainTo(sinkLogs);
                    LogHandler handler = dbSink.getLogHandler(entry.getKey());
                    dbSink.sink(handler, sinkLogs);
                }
            }
        }
    }
}
