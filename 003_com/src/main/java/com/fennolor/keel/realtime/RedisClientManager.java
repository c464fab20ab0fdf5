/*
 * Holds one process-wide Redis connection pool, built from Config by init, and offers two set
 * operations over it: setSet adds a member and gives a newly created set a one-day expiry, and
 * isSetMember tests membership. init must run before either call. Until then the pool is null, so
 * both calls fail inside their try blocks, log the error, and either do nothing or return false.
 */
package com.fennolor.keel.realtime;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisClientManager {
    private static final RedisClientManager instance = new RedisClientManager();
    private JedisPool jedisPool;
    private String   redisSaveKey;

    public static RedisClientManager getInstance() {
        return instance;
    }

    public void init() throws Exception {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(Config.getInstance().getRedisPoolMaxTotal());
        config.setMaxIdle(Config.getInstance().getRedisPoolMaxIdle());
        config.setMaxWaitMillis(Config.getInstance().getRedisPoolMaxWait());
        jedisPool = new JedisPool(config, Config.getInstance().getRedisIp(), Config.getInstance().getRedisPort(),
                Config.getInstance().getRedisPoolTimeout(), Config.getInstance().getRedisPassword());
        redisSaveKey = Config.getInstance().getRedisSaveKey();
    }

    public String getRedisSaveKey() {
        return redisSaveKey;
    }

    public void setSet(String key, String member) {
        if (key == null || key.length() == 0) {
            return;
        }
        try (Jedis jedis = jedisPool.getResource()) {
            // The expiry is set only on the call that finds the key absent, so later additions
            // never extend it.
            if (!jedis.exists(key)) {
                jedis.sadd(key, member);
                // new sets expire after one day
                jedis.expire(key, 86400);
            } else {
                jedis.sadd(key, member);
            }
        } catch (Exception e) {
            RealTimeLoggerManager.logger().error(String.format(
                    "RedisClientManager.setSet@operation failed|key=%s|member=%s", key, member), e);
        }
    }

    public boolean isSetMember(String key, String member) {
        if (key == null || key.length() == 0) {
            return false;
        }
        // Any failure, including a pool that was never built, is reported as false, so callers
        // cannot tell an error from a non-member.
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.sismember(key, member);
        } catch (Exception e) {
            RealTimeLoggerManager.logger().error(String.format(
                    "RedisClientManager.isSetMember@operation failed|key=%s|member=%s", key, member), e);
            return false;
        }
    }
}
