/*
 * Removes a device's attribution data for one project and app, either from both the per-platform
 * Mongo collection and the cache, or from the cache alone. Both methods choose a branch by
 * comparing the platform code with PlatformEnum codes. Each builds a list of keys with
 * CacheKey.getRedisKeyByProjectIdAndAppKey and ends with a single batchDelString call over that
 * list. For iOS, Android and Harmony the stored AttributionEntity is read first, because most of
 * the keys come from its id and identifier fields. PC keys use the device id alone. Every Mongo
 * call goes through DynamicMongoTemplate with projectId as its first argument.
 */
package com.fennolor.keel.bi.advtracking.web.biz;

import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionEntity;
import com.fennolor.keel.bi.advtracking.model.HttpResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class DeviceManagementBiz {

    @Autowired
    CacheManager cacheManager;

    @Autowired
    DynamicMongoTemplate dynamicMongoTemplate;

    /**
     * Deletes the Mongo attribution record and its cache entries. It returns success whenever it
     * does not throw, including when no record was found, so the response does not tell the caller
     * whether anything was removed. A null platform, or a code matching none of the four constants
     * tested, skips every branch and reaches batchDelString with an empty array.
     */
    public HttpResponse<?> cleanDeviceAttributionInfo(String projectId, String appKey, Integer platform, String deviceId) throws Exception {

        List<String> redisKeyList = new ArrayList<>();
        if (PlatformEnum.PC.getCode().equals(platform)) {
            // PC keys depend only on deviceId, so the key is queued and the Mongo delete runs
            // without loading the record first.
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, deviceId));
            Query pcAttributionQuery = new Query(Criteria.where("deviceId").is(deviceId));
            dynamicMongoTemplate.remove(projectId, pcAttributionQuery,
                MongoTableEnum.PC_ATTRIBUTION.getName());
        } else if (PlatformEnum.IOS.getCode().equals(platform)) {
            Query attributionQuery = new Query(Criteria.where("deviceId").is(deviceId));
            // The record is loaded before removal because the keys queued below need its id, idfa,
            // caid1 and caid2, which can no longer be read once remove has run.
            AttributionEntity attributionEntity = dynamicMongoTemplate.findOne(projectId, attributionQuery,
                AttributionEntity.class, MongoTableEnum.IOS_ATTRIBUTION.getName());
            // With no stored record, nothing is removed from Mongo or the cache and the method
            // returns at once. Any cached entry under this deviceId stays in place.
            if (null == attributionEntity) {
                return HttpResponse.success();
            }
            dynamicMongoTemplate.remove(projectId, attributionQuery,
                MongoTableEnum.IOS_ATTRIBUTION.getName());

            // Two prefixes are used here: ATTRIBUTION_ID keyed by the record id, and ATTRIBUTION
            // keyed by each device identifier. An iOS device therefore queues five keys: id,
            // deviceId, idfa, caid1 and caid2.
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_ID, projectId, appKey, attributionEntity.getId()));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, deviceId));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, attributionEntity.getIdfa()));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, attributionEntity.getCaid1()));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, attributionEntity.getCaid2()));
        } else if (PlatformEnum.ANDROID.getCode().equals(platform)) {
            Query attributionQuery = new Query(Criteria.where("deviceId").is(deviceId));
            // Android follows the iOS pattern: look up, stop if absent, remove, then queue five
            // keys built from id, deviceId, imei, oaid and androidid.
            AttributionEntity attributionEntity = dynamicMongoTemplate.findOne(projectId, attributionQuery,
                AttributionEntity.class, MongoTableEnum.ANDROID_ATTRIBUTION.getName());
            if (null == attributionEntity) {
                return HttpResponse.success();
            }
            dynamicMongoTemplate.remove(projectId, attributionQuery,
                MongoTableEnum.ANDROID_ATTRIBUTION.getName());

            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_ID, projectId, appKey, attributionEntity.getId()));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, deviceId));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, attributionEntity.getImei()));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, attributionEntity.getOaid()));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, attributionEntity.getAndroidid()));
        } else if (PlatformEnum.HARMONY.getCode().equals(platform)) {
            Query attributionQuery = new Query(Criteria.where("deviceId").is(deviceId));
            // Harmony follows the same pattern but queues only three keys, built from id, deviceId
            // and oaid.
            AttributionEntity attributionEntity = dynamicMongoTemplate.findOne(projectId, attributionQuery,
                AttributionEntity.class, MongoTableEnum.HARMONY_ATTRIBUTION.getName());
            if (null == attributionEntity) {
                return HttpResponse.success();
            }
            dynamicMongoTemplate.remove(projectId, attributionQuery,
                MongoTableEnum.HARMONY_ATTRIBUTION.getName());

            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_ID, projectId, appKey, attributionEntity.getId()));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, deviceId));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, attributionEntity.getOaid()));
        }
        // Runs once after the branch, so every queued key goes in one call, after the Mongo
        // removal has already completed.
        cacheManager.batchDelString(redisKeyList.toArray(new String[0]));
        return HttpResponse.success();
    }

    /**
     * Derives the same keys as cleanDeviceAttributionInfo but never removes anything from Mongo.
     * The record is only read to recover the identifiers its keys are built from, so the stored
     * attribution stays and only the cached entries are deleted. Unknown or null platform codes
     * again reach batchDelString with an empty array.
     */
    public HttpResponse<?> cleanDeviceAttributionInfoCache(String projectId, String appKey, Integer platform, String deviceId) throws Exception {

        List<String> redisKeyList = new ArrayList<>();
        if (PlatformEnum.PC.getCode().equals(platform)) {
            // PC needs no lookup, because its only key is built from deviceId.
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, deviceId));
        } else if (PlatformEnum.IOS.getCode().equals(platform)) {
            Query attributionQuery = new Query(Criteria.where("deviceId").is(deviceId));
            AttributionEntity attributionEntity = dynamicMongoTemplate.findOne(projectId, attributionQuery,
                AttributionEntity.class, MongoTableEnum.IOS_ATTRIBUTION.getName());
            // With no stored record, no keys are deleted, not even the one keyed by deviceId.
            if (null == attributionEntity) {
                return HttpResponse.success();
            }
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_ID, projectId, appKey, attributionEntity.getId()));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, deviceId));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, attributionEntity.getIdfa()));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, attributionEntity.getCaid1()));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, attributionEntity.getCaid2()));
        } else if (PlatformEnum.ANDROID.getCode().equals(platform)) {
            Query attributionQuery = new Query(Criteria.where("deviceId").is(deviceId));
            AttributionEntity attributionEntity = dynamicMongoTemplate.findOne(projectId, attributionQuery,
                AttributionEntity.class, MongoTableEnum.ANDROID_ATTRIBUTION.getName());
            if (null == attributionEntity) {
                return HttpResponse.success();
            }

            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_ID, projectId, appKey, attributionEntity.getId()));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, deviceId));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, attributionEntity.getImei()));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, attributionEntity.getOaid()));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, attributionEntity.getAndroidid()));
        } else if (PlatformEnum.HARMONY.getCode().equals(platform)) {
            Query attributionQuery = new Query(Criteria.where("deviceId").is(deviceId));
            AttributionEntity attributionEntity = dynamicMongoTemplate.findOne(projectId, attributionQuery,
                AttributionEntity.class, MongoTableEnum.HARMONY_ATTRIBUTION.getName());
            if (null == attributionEntity) {
                return HttpResponse.success();
            }

            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION_ID, projectId, appKey, attributionEntity.getId()));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, deviceId));
            redisKeyList.add(CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, attributionEntity.getOaid()));
        }
        // Single batch delete of all the keys gathered by whichever branch ran.
        cacheManager.batchDelString(redisKeyList.toArray(new String[0]));
        return HttpResponse.success();
    }

}
