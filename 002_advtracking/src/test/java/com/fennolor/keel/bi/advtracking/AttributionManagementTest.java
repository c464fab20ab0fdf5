/*
 * Drives the running service over HTTP to check attribution lookups, cache cleaning and reloads.
 * The rank-task check answers installed from an iosAttribution record saved in Mongo. The two
 * clean endpoints are shown removing first only the Redis entry and then also the record. Rows
 * inserted into MySQL become visible once the attribution and conversion reload tasks run. The
 * helpers get, sql, awaitApp, mongo and attributionManager are inherited from ServiceTestBase.
 */
package com.fennolor.keel.bi.advtracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.media.manager.ConversionManager;

import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.StringRedisTemplate;

class AttributionManagementTest extends ServiceTestBase {

    @Autowired
    StringRedisTemplate redis;
    @Autowired
    ConversionManager conversionManager;

    /**
     * Calls rank-task validate for project 1, the iOS app and platform 2. It asserts code 0 and
     * returns data.installed, which is 1 or 0 in the test below.
     */
    @SuppressWarnings("unchecked")
    private Object installed(String idfa) {
        Map<String, Object> answer = get("/rankTask/validate?projectid=1&appkey=" + IOS_APP + "&platform=2&idfa=" + idfa);
        assertEquals(0, answer.get("code"), answer.toString());
        return ((Map<String, Object>) answer.get("data")).get("installed");
    }

    @Test
    void rankTaskAnswersInstalledFromTheAttributionAndCleanRemovesItsCacheThenTheRecord() {
        // Ids carry System.nanoTime, so records that Redis or Mongo kept from earlier runs cannot
        // match them.
        String idfa = "idfa-" + System.nanoTime(), device = "dev-" + System.nanoTime();
        mongo.save("1", new Document("idfa", idfa).append("deviceId", device).append("appKey", IOS_APP).append("platform", 2), "iosAttribution");
        // The seeded idfa answers 1, an unknown idfa answers 0, and a call without any idfa is
        // rejected with code 40003.
        assertEquals(1, installed(idfa));
        assertEquals(0, installed("idfa-none-" + System.nanoTime()));
        assertEquals(40003, get("/rankTask/validate?projectid=1&appkey=" + IOS_APP + "&platform=2").get("code"));

        // After these lookups the attribution sits in Redis under this project, app and idfa key.
        String idfaKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.ATTRIBUTION, "1", IOS_APP, idfa);
        assertNotNull(redis.opsForValue().get(idfaKey));
        Query byDevice = new Query(Criteria.where("deviceId").is(device));
        // The cache clean must drop the Redis entry while the Mongo record stays.
        assertEquals(0, get("/device/attribution/clean/cache?projectId=1&appKey=" + IOS_APP + "&platform=2&deviceId=" + device).get("code"));
        assertNull(redis.opsForValue().get(idfaKey));
        // Selects database "1", the one the record was saved under, before checking it.
        mongo.switchDatabaseFactory("1");
        assertTrue(mongo.exists(byDevice, "iosAttribution"));

        // Looks the idfa up again so the cache is filled. The full clean is then seen removing
        // both the cache entry and the record.
        installed(idfa);
        assertEquals(0, get("/device/attribution/clean?projectId=1&appKey=" + IOS_APP + "&platform=2&deviceId=" + device).get("code"));
        assertNull(redis.opsForValue().get(idfaKey));
        mongo.switchDatabaseFactory("1");
        assertFalse(mongo.exists(byDevice, "iosAttribution"));
    }

    @Test
    void rowsAddedInMySqlAreReadByTheNextReloads() throws Exception {
        String app = "it-new-app-" + System.nanoTime();
        awaitApp(ANDROID_APP);
        sql("INSERT INTO app_manager (app_key, project_id, platform, online_day, install_window, retargeting_window, retargeting_attribution_window) VALUES (?, 1, 3, '2024-01-01 00:00:00', 2592000, 2592000, 604800)", app);
        // Before any reload the new app is unknown to the service and answers code 40004.
        assertEquals(40004, get("/uniqueDevice/get?projectId=1&appKey=" + app + "&platform=3&deviceId=d").get("code"));
        String mediaRow = "INSERT INTO media_attribution_info (app_key, media_platform_code, click_window, conversion_window, update_time) VALUES (?, ?, ?, ?, ?)";
        sql(mediaRow, app, "kuaishou", 100, 200, "2024-01-01 00:00:00");
        // Both tasks are inner classes, so they are built from the managers' instances with the
        // .new syntax and run directly.
        Runnable attributionReload = attributionManager.new AttributionReloadTask();
        Runnable conversionReload = conversionManager.new ConversionReloadTask();
        attributionReload.run();
        conversionReload.run();
        assertEquals(0, get("/uniqueDevice/get?projectId=1&appKey=" + app + "&platform=3&deviceId=d").get("code"));
        // After the reloads the app resolves with code 0, and the "kuaishou" conversion window is
        // the 200 inserted.
        assertEquals(200, conversionManager.getMediaConversionWindow("1", app, "kuaishou"));
        // a later row of another media of the app keeps the windows read before
        sql(mediaRow, app, "toutiao", 300, 400, "2099-01-01 00:00:00");
        attributionReload.run();
        conversionReload.run();
        // Current Unix seconds, passed as the time at which the click window is looked up.
        int now = (int) (System.currentTimeMillis() / 1000);
        // The new "toutiao" click window 300 is read. "kuaishou" keeps click 100 and conversion
        // 200 even though the newer row has a later update_time.
        assertEquals(300, attributionManager.getMediaClickWindow("1", app, "toutiao", now));
        assertEquals(100, attributionManager.getMediaClickWindow("1", app, "kuaishou", now));
        assertEquals(200, conversionManager.getMediaConversionWindow("1", app, "kuaishou"));
    }
}
