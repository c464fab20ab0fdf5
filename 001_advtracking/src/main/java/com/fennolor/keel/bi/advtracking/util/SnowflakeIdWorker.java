/*
 * Produces roughly time-ordered 64-bit ids for one worker. nextId is synchronized and shares the
 * last millisecond and a per-millisecond counter as state, so concurrent callers on one instance
 * get distinct ids.
 */
package com.fennolor.keel.bi.advtracking.util;

/**
 * Twitter snowflake ids: 41 bits of milliseconds since EPOCH, 5 bits datacenter, 5 bits worker, 12 bits sequence.
 */
public class SnowflakeIdWorker {

    private static final long EPOCH = 1577836800000L;
    private static final long WORKER_ID_BITS = 5L;
    private static final long DATACENTER_ID_BITS = 5L;
    private static final long SEQUENCE_BITS = 12L;
    /**
     * Worker and datacenter ids share this bound because their bit widths are equal: ~(-1 << 5) =
     * 31, so 0..31 are accepted.
     */
    private static final long MAX_ID = ~(-1L << WORKER_ID_BITS);
    /**
     * ~(-1 << 12) = 4095; masking wraps the counter to 0 after 4096 ids in one millisecond.
     */
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

    private final long workerId;
    private final long datacenterId;
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    public SnowflakeIdWorker(long workerId, long datacenterId) {
        if (workerId > MAX_ID || workerId < 0 || datacenterId > MAX_ID || datacenterId < 0) {
            throw new IllegalArgumentException("workerId and datacenterId must be between 0 and " + MAX_ID);
        }
        this.workerId = workerId;
        this.datacenterId = datacenterId;
    }

    public synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        // A clock that moves backwards could repeat a timestamp already issued, so the call fails
        // instead.
        if (timestamp < lastTimestamp) {
            throw new IllegalStateException("clock moved backwards by " + (lastTimestamp - timestamp) + "ms");
        }
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                // The counter has wrapped, so this busy-waits for the next millisecond; the
                // counter can then start again at 0 without a collision.
                while ((timestamp = System.currentTimeMillis()) <= lastTimestamp) {
                    Thread.onSpinWait();
                }
            }
        } else {
            // A new millisecond restarts the counter at 0.
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // The timestamp shifts left 22 bits, the datacenter 17 and the worker 12. Example: 1 ms
        // after EPOCH, datacenter 1, worker 2, sequence 3 gives 4194304 | 131072 | 8192 | 3 =
        // 4333571.
        return ((timestamp - EPOCH) << (WORKER_ID_BITS + DATACENTER_ID_BITS + SEQUENCE_BITS))
                | (datacenterId << (WORKER_ID_BITS + SEQUENCE_BITS))
                | (workerId << SEQUENCE_BITS)
                | sequence;
    }
}
