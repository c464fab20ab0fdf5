/*
 * Buffers click records from a Kafka stream and bulk-saves them to Mongo in batches. apply parses
 * each record and adds it to a queue kept per stream thread and per target table, flushing that
 * queue once it reaches the batch size. A single scheduled watcher thread drains every queue at a
 * fixed interval, so records that never fill a batch are still written. Both paths share
 * mongoClickHolder and save under the same projectId.
 */
package com.fennolor.keel.bi.advtracking.kafka;

import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.ClickEntity;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.SpringContextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.streams.kstream.ForeachAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class AdvClickMongoSinkForeachAction implements ForeachAction<String, String> {

  private static final Logger log = LoggerFactory.getLogger(AdvClickMongoSinkForeachAction.class);

  /**
   * Outer key is the stream thread's name and inner key is the table name, so each thread only
   * ever creates entries in its own inner map.
   */
  final Map<String/*kafkaConsumerThreadName*/, Map<String /*mongoClickTableName*/, LinkedBlockingQueue<ClickEntity>>> mongoClickHolder;
  final DynamicMongoTemplate dynamicMongoTemplate;
  /**
   * One thread, so periodic flushes never overlap each other.
   */
  final ScheduledThreadPoolExecutor mongoSinkWatcher;

  final String projectId;
  final Integer mongoBatchSize;

  public AdvClickMongoSinkForeachAction(String projectId,
                                        Integer mongoBatchSize,
                                        Integer mongoBatchInterval) {
    this.mongoClickHolder = new ConcurrentHashMap<>();
    this.dynamicMongoTemplate = SpringContextUtil.getBean(DynamicMongoTemplate.class);
    this.mongoSinkWatcher = new ScheduledThreadPoolExecutor(1);

    this.projectId = projectId;
    this.mongoBatchSize = mongoBatchSize;
    // Both the first run and the delay between runs equal mongoBatchInterval seconds.
    mongoSinkWatcher.scheduleWithFixedDelay(new MongoBatchWatcher(), mongoBatchInterval, mongoBatchInterval, TimeUnit.SECONDS);
  }

  @Override
  public void apply(String key, String value) {
    try {
      if (!StringUtils.hasText(key)) {
        return;
      }

      // Only the part before the first dash picks the table.
      String[] mongoTableInfo = key.split("-");
      // Split drops trailing empty strings, so a key such as "-" yields an empty array and is
      // ignored here.
      if (mongoTableInfo.length < 1) {
        return;
      }

      // Keys that match no table enum value are dropped.
      MongoTableEnum mongoTable = MongoTableEnum.fromValue(mongoTableInfo[0]);
      if (mongoTable == null) {
        return;
      }

      ClickEntity clickEntity = JsonUtil.jsonToObject(value, ClickEntity.class);
      if (clickEntity == null) {
        return;
      }

      // Buffering per thread keeps one thread's batch count separate from the others.
      String threadName = Thread.currentThread().getName();
      Map<String, LinkedBlockingQueue<ClickEntity>> clickMongoTableMap
          = mongoClickHolder.computeIfAbsent(threadName, k -> new ConcurrentHashMap<>());

      // Get-then-put is not atomic, but only the current thread writes to its own inner map.
      LinkedBlockingQueue<ClickEntity> clickTableQueue = clickMongoTableMap.get(mongoTable.getName());
      if (clickTableQueue == null) {
        clickTableQueue = new LinkedBlockingQueue<>();
        clickMongoTableMap.put(mongoTable.getName(), clickTableQueue);
      }
      clickTableQueue.add(clickEntity);

      // A flush happens only when the size equals the batch size exactly; with a batch size of 3,
      // the third add triggers it.
      if (clickTableQueue.size() != mongoBatchSize) {
        return;
      }

      List<ClickEntity> sinkClickList = new ArrayList<>();
      // drainTo empties the queue, so the watcher may already have taken the items and left the
      // list empty.
      clickTableQueue.drainTo(sinkClickList);
      if (!sinkClickList.isEmpty()) {
        dynamicMongoTemplate.bulkSave(projectId, sinkClickList, mongoTable.getName());
        log.info("[kStreamForeach] bulk save mongo success,projectId={},mongoTableName={},count={}",
            projectId, mongoTable.getName(), sinkClickList.size());
      }
    } catch (Exception e) {
      // Any failure drops this record after logging its raw value, and the stream keeps running.
      log.error("[kStreamForeach] other exception,logRecord={}", value, e);
    }
  }

  class MongoBatchWatcher implements Runnable {

    @Override
    public void run() {
      // Runs on the single watcher thread while stream threads may add entries to these maps.
      // The maps are concurrent, so iteration proceeds safely alongside those additions.
      for (Map.Entry<String, Map<String, LinkedBlockingQueue<ClickEntity>>> kafkaConsumerThreadEntry : mongoClickHolder.entrySet()) {
        String threadName = kafkaConsumerThreadEntry.getKey();
        for (Map.Entry<String, LinkedBlockingQueue<ClickEntity>> clickMongoTableEntry : kafkaConsumerThreadEntry.getValue().entrySet()) {
          try {
            String mongoTable = clickMongoTableEntry.getKey();
            List<ClickEntity> sinkClickList = new ArrayList<>();
            clickMongoTableEntry.getValue().drainTo(sinkClickList);
            if (sinkClickList.isEmpty()) {
              continue;
            }
            dynamicMongoTemplate.bulkSave(projectId, sinkClickList, mongoTable);
            log.info("[checkBatchInterval] bulk save mongo success,projectId={},consumerThreadName={},mongoTableName={},count={}",
                projectId, threadName, mongoTable, sinkClickList.size());
          } catch (Exception e) {
            // The failure is caught per table, so other tables still flush, but the drained
            // records are not put back in the queue.
            log.error("[checkBatchInterval] bulk save mongo exception,projectId={}", projectId, e);
          }
        }
      }
    }
  }

}
