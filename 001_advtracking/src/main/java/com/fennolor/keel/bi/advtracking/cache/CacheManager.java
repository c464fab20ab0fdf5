/*
 * Wraps StringRedisTemplate for string values with expiry, set-if-absent writes, batch writes and
 * deletes, and a FIFO list. It also provides a value-based lock whose acquire and release are
 * paired through the same lockValue. Both Lua scripts run atomically on the Redis server, so the
 * check and the change inside each script cannot interleave with other clients.
 */
package com.fennolor.keel.bi.advtracking.cache;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.stereotype.Service;

@Service
public class CacheManager {
    /**
     * Deletes the key only while it still holds the caller's value. This stops a holder whose lock
     * expired and was taken by someone else from deleting the new owner's lock.
     */
    final String releaseLockScript = "if redis.call('get', KEYS[1]) == ARGV[1] " +
            "then return redis.call('del', KEYS[1]) " +
            "else return 0 end";
    /**
     * The existence check and the push run in one script, so concurrent callers cannot both seed
     * the list, and repeated calls never add a second entry.
     */
    final String createLockScript = "if redis.call('exists', KEYS[1]) == 0 " +
            "then redis.call('lpush', KEYS[1], ARGV[1]) " +
            "end";
    final RedisScript<Long> releaseLockRedisScript = RedisScript.of(releaseLockScript, Long.class);
    final RedisScript<Long> createLockRedisScript = RedisScript.of(createLockScript, Long.class);

    @Autowired
    StringRedisTemplate stringRedisTemplate;

    /**
     * 随机生成过期时间，避免种子一样，批量key同时过期，造成缓存雪崩
     */
    public long getRandomExpireTime(long expireTimeMillis, TimeUnit timeUnit) {
        // The result is always in milliseconds. timeUnit only selects the jitter width. DAYS adds
        // between -180 and +180 minutes (up to ±10,800,000 ms). HOURS adds up to ±600 s. MINUTES
        // adds up to ±30 s. Any other unit returns the input unchanged.
        switch (timeUnit) {
            case DAYS:
                return expireTimeMillis + (ThreadLocalRandom.current().nextInt(-180, 180 + 1) * 60 * 1000L);
            case HOURS:
                return expireTimeMillis + (ThreadLocalRandom.current().nextInt(-600, 600 + 1) * 1000L);
            case MINUTES:
                return expireTimeMillis + (ThreadLocalRandom.current().nextInt(-30, 30 + 1) * 1000L);
            default:
                return expireTimeMillis;
        }
    }

    /**
     * 超时设置，相同key只能设置一次，再次设置不会生效
     *
     * @param key           key
     * @param expireTimeMillis 超时时间
     * @param value         值
     * @return 设置是否成功
     */
    public Boolean setStringIfAbsent(String key, long expireTimeMillis, String value) {
        /*到达过期时间会自动删除redis key*/
        return stringRedisTemplate.opsForValue().setIfAbsent(key, value, Duration.ofMillis(expireTimeMillis));
    }

    /**
     * Same as the four-argument form, with the expiry read as milliseconds.
     */
    public void setString(String key, long expireTimeMillis, String value) {
        setString(key, expireTimeMillis, TimeUnit.MILLISECONDS, value);
    }

    public void setString(String key, long expireTime, TimeUnit timeUnit, String value) {
        stringRedisTemplate.opsForValue().set(key, value, expireTime, timeUnit);
    }

    public String getString(String key) {
        return stringRedisTemplate.opsForValue().get(key);
    }

    /**
     * 批量设置key值
     * */
    public void batchSetString(Map<String, String> objMap, long expireTime, TimeUnit timeUnit) {
        // A null or empty map returns without touching Redis.
        if(objMap == null || objMap.isEmpty()) {
            return;
        }

        // Each entry is a separate SET with the same TTL, so the batch is not atomic and a failure
        // can leave earlier entries written.
        for(Map.Entry<String, String> entry : objMap.entrySet()) {
            stringRedisTemplate.opsForValue().set(entry.getKey(), entry.getValue(), expireTime, timeUnit);
        }
    }

    /**
     * 批量删除key
     * */
    public Long batchDelString(String... keys) {
        // Returns the number of keys that existed and were removed.
        return stringRedisTemplate.delete(Arrays.asList(keys));
    }

    /**
     * The lock expires after 60000 ms (60 s) even if it is never released. The call returns false
     * while another value holds the key.
     */
    public Boolean tryGetDistributedLock(String lockKey, String lockValue) {
        return setStringIfAbsent(lockKey, 60000, lockValue);
    }

    public void releaseDistributedLock(String lockKey, String lockValue) {
        stringRedisTemplate.execute(releaseLockRedisScript, Collections.singletonList(lockKey), lockValue);
    }

    public void pushValue(String key, String value) {
        stringRedisTemplate.opsForList().rightPush(key, value);
    }

    /**
     * Blocks for up to expireTime ms waiting for an element. It returns null if none arrives.
     * Together with pushValue's right push this gives first-in, first-out order.
     */
    public String popValue(String key, long expireTime) {
        return stringRedisTemplate.opsForList().leftPop(key, expireTime, TimeUnit.MILLISECONDS);
    }

    public void createDistributedLock(String lockKey, String lockValue) {
        stringRedisTemplate.execute(createLockRedisScript, Collections.singletonList(lockKey), lockValue);
    }
}
