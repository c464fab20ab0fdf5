/*
 * Builds colon-separated Redis key strings from a fixed set of prefixes. Each static method joins
 * the chosen enum prefix with one to three further segments using ":". Because of this, keys with
 * the same prefix share one namespace. Most prefixes sit under "advtracking", and two use fixed
 * "ammp" strings.
 */
package com.fennolor.keel.bi.advtracking.cache;

/**
 * 项目名称：advtracking keel
 *
 * @Description: 针对redis缓存，根据缓存类型提供相应的方法
 **/
public class CacheKey {

    private static final String ADV_TRACKING_KEY = "advtracking";
    private static final String AMMP_KEY = "ammp";

    /**
     * 根据关键字和配置获取相应的key
     *
     * @param type     : 缓存类型
     * @param baseInfo : 关键字信息
     */
    public static String getRedisKey(RedisKeyPrefix type, Object baseInfo) {
        // Example: TRACK_INFO with baseInfo "abc" gives "advtracking:track:abc". baseInfo goes
        // through StringBuilder.append(Object), so a null value becomes the text "null".
        final StringBuilder sb = new StringBuilder();
        sb.append(type.prefix).append(":").append(baseInfo);
        return sb.toString();
    }

    /**
     * The project id sits between the prefix and baseInfo, which keeps each project's entries
     * apart. Example: ATTRIBUTION, "p1", "dev9" gives "advtracking:attribution:p1:dev9".
     */
    public static String getRedisKeyByProjectId(RedisKeyPrefix type, String projectId, Object baseInfo) {
        final StringBuilder sb = new StringBuilder();
        sb.append(type.prefix).append(":").append(projectId).append(":").append(baseInfo);
        return sb.toString();
    }

    /**
     * Adds the app key as a third segment, so the key is prefix, project id, app key and baseInfo,
     * each joined by ":".
     */
    public static String getRedisKeyByProjectIdAndAppKey(RedisKeyPrefix type, String projectId, String appKey, Object baseInfo) {
        final StringBuilder sb = new StringBuilder();
        sb.append(type.prefix).append(":").append(projectId).append(":").append(appKey).append(":").append(baseInfo);
        return sb.toString();
    }

    /**
     * Has the same shape as getRedisKeyByProjectId, so under the same prefix a media code equal to
     * a project id gives the identical key.
     */
    public static String getRedisKeyByMediaCode(RedisKeyPrefix type, String media, Object baseInfo) {
        final StringBuilder sb = new StringBuilder();
        sb.append(type.prefix).append(":").append(media).append(":").append(baseInfo);
        return sb.toString();
    }

    /**
     * Each constant holds the full prefix text used by the builder methods. The lock constants
     * have their own suffixes, so a lock key never equals the data key built from the same
     * arguments.
     */
    public enum RedisKeyPrefix {
        /**
         * 页面链接
         */
        TRACK_INFO(ADV_TRACKING_KEY + ":" + "track"),

        TRACK_ONELINK(ADV_TRACKING_KEY + ":" + "trackOnelink"),

        TRACK_SHORT_CODE_INFO(ADV_TRACKING_KEY + ":" + "trackShort"),

        TRACK_SHORT_CODE_ONELINK(ADV_TRACKING_KEY + ":" + "trackShortOnelink"),

        /**
         * attribution归因
         */
        ATTRIBUTION(ADV_TRACKING_KEY + ":" + "attribution"),

        /**
         * 存储归因设备的device id
         */
        ATTRIBUTION_ID(ADV_TRACKING_KEY + ":" + "attribution-id"),

        ATTRIBUTION_LOCK(ADV_TRACKING_KEY + ":" + "attribution-lock"),

        ATTRIBUTION_USER(ADV_TRACKING_KEY + ":" + "attribution-user"),

        NEW_DEVICE_LOCK(ADV_TRACKING_KEY + ":" + "newdevice-lock"),

        /**
         * 存储转化
         */
        CONVERSION_REGISTER(ADV_TRACKING_KEY + ":" + "conversion-register"),

        MEDIA_ACCESS_TOKEN(ADV_TRACKING_KEY + ":" + "access-token"),

        MEDIA_ACCESS_TOKEN_LOCK(ADV_TRACKING_KEY + ":" + "access-token-lock"),

        COMPOSITE_CHANNEL(ADV_TRACKING_KEY + ":" + "composite-channel"),

        COMPOSITE_INDEX(ADV_TRACKING_KEY + ":" + "composite-index"),

        COMPOSITE_INDEX_LOCK(ADV_TRACKING_KEY + ":" + "composite-index-lock"),

        RETARGETING_LOCK(ADV_TRACKING_KEY + ":" + "retargeting-lock"),

        RETARGETING_COMPOSITE_CHANNEL(ADV_TRACKING_KEY + ":" + "retargeting-composite-channel"),

        RETARGETING_COMPOSITE_INDEX(ADV_TRACKING_KEY + ":" + "retargeting-composite-index"),

        RETARGETING_COMPOSITE_INDEX_LOCK(ADV_TRACKING_KEY + ":" + "retargeting-composite-index-lock"),

        UNIQUE_DEVICE_LOCK(ADV_TRACKING_KEY + ":" + "unique-device-lock"),

        /**
         * 此处的key与ammp中定义相对应
         */
        MEDIA_ADVERTISER_AUTHORIZED_ACCOUNT("ammp:media:advertiser:authorized_account"),

        /**
         * These two constants do not use ADV_TRACKING_KEY but literal "ammp:" strings, so keys
         * built from them fall outside the "advtracking" namespace.
         */
        MEDIA_AUTHORIZED_ACCOUNT_ACCESS_TOKEN("ammp:media:authorized_account:access_token");

        /**
         * The outer class's static methods read this field directly; it is set once in the
         * constructor and never changes.
         */
        private final String prefix;

        RedisKeyPrefix(String str){
            prefix = str;
        }

    }
}
