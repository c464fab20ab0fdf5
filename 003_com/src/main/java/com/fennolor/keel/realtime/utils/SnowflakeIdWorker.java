package com.fennolor.keel.realtime.utils;

/**
 * Snowflake ids: 41 bits of milliseconds since EPOCH, 5 bits datacenter, 5 bits worker and a
 * 12-bit sequence within the millisecond. One process-wide instance (datacenter 0, worker 0).
 */
public class SnowflakeIdWorker {
    private static final long EPOCH = 1577836800000L; // 2020-01-01 UTC
    private static final SnowflakeIdWorker instance = new SnowflakeIdWorker(0, 0);

    private final long datacenterId;
    private final long workerId;
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    private SnowflakeIdWorker(long datacenterId, long workerId) {
        this.datacenterId = datacenterId;
        this.workerId = workerId;
    }

    public static SnowflakeIdWorker getInstance() {
        return instance;
    }

    /**
     * synchronized, so concurrent callers share one sequence and timestamp.
     */
    public synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        // A clock that moves back waits until it has caught up, so ids never repeat.
        while (timestamp < lastTimestamp) {
            timestamp = System.currentTimeMillis();
        }
        if (timestamp == lastTimestamp) {
            // The mask wraps 4095 to 0, which signals that the millisecond is used up.
            sequence = (sequence + 1) & 0xFFF;
            // The sequence ran out within this millisecond: wait for the next one.
            while (sequence == 0 && timestamp <= lastTimestamp) {
                timestamp = System.currentTimeMillis();
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // The sequence takes bits 0-11, worker 12-16, datacenter 17-21, time from bit 22. For
        // example, 1 ms after EPOCH with sequence 3 gives (1 << 22) | 3 = 4194307.
        return ((timestamp - EPOCH) << 22) | (datacenterId << 17) | (workerId << 12) | sequence;
    }
}
