/*
 * Builds Redis key strings out of a fixed namespace, a purpose segment, the project id, the app
 * key and a caller key.
 */
package com.fennolor.keel.bi.advtracking.cache;

public class CacheKey {
    private final static String ADV_TRACKING_KEY = "advtracking-os";

    public enum RedisKeyPrefix {
        UNIQUE_DEVICE_LOCK(ADV_TRACKING_KEY + ":" + "unique-device-lock");

        private final String prefix;
        RedisKeyPrefix(String prefix) {
            this.prefix = prefix;
        }
    }

    public static String getRedisKeyByProjectIdAndAppKey(RedisKeyPrefix keyPrefix, String projectId, String appKey, Object key) {
        // For example, UNIQUE_DEVICE_LOCK with "p1", "k1" and 42 gives
        // "advtracking-os:unique-device-lock:p1:k1:42". A null argument is written as the text
        // "null".
        return keyPrefix.prefix + ":" + projectId + ":" + appKey + ":" + key;
    }
}
