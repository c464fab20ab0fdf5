/*
 * Exercises the uniqueDevice endpoints over HTTP and then reads what the service stored in Mongo
 * under project 1. IMEI and DEVICE carry System.nanoTime, so each run starts from devices the
 * database has not seen, even when earlier data is still there. The tests share these values. Each
 * test first waits for its apps to be valid, then checks the answer code and deviceUniqueId, and
 * for writes also checks the document in the platform's collection. One test also checks the
 * bilog.log line.
 */
package com.fennolor.keel.bi.advtracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fennolor.keel.bi.advtracking.db.mongo.entity.UniqueDeviceEntity;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

class UniqueDeviceTest extends ServiceTestBase {

    static final String IMEI = "imei-" + System.nanoTime();
    static final String DEVICE = "dev-" + System.nanoTime();

    @SuppressWarnings("unchecked")
    private String deviceUniqueId(Map<String, Object> answer) {
        // Asserts success before reading data, with the whole answer as the failure message so an
        // error code is visible.
        assertEquals(0, answer.get("code"), answer.toString());
        return (String) ((Map<String, Object>) answer.get("data")).get("deviceUniqueId");
    }

    private UniqueDeviceEntity stored(String collection, String deviceId) {
        // Switched before every lookup, so each read goes to project 1's database whatever was
        // selected before.
        mongo.switchDatabaseFactory("1");
        return mongo.findOne(new Query(Criteria.where("deviceId").is(deviceId)), UniqueDeviceEntity.class, collection);
    }

    @Test
    void androidGetCreatesOnceThenAnswersTheSameIdAndUpdateKeepsIt() throws Exception {
        awaitApp(ANDROID_APP);
        String query = "/uniqueDevice/get?projectId=1&appKey=" + ANDROID_APP + "&platform=3&imei=" + IMEI;
        // A first get for an unseen imei stores the device and answers its own deviceId as the
        // unique id.
        String id = deviceUniqueId(get(query + "&deviceId=" + DEVICE));
        assertEquals(DEVICE, id);
        // The same imei with another deviceId answers the id stored first, so the lookup is by
        // imei here.
        assertEquals(id, deviceUniqueId(get(query + "&deviceId=other")));
        // An empty projectId is answered with code 40000 instead of an id.
        assertEquals(40000, get("/uniqueDevice/get?projectId=&appKey=" + ANDROID_APP + "&platform=3&imei=" + IMEI).get("code"));

        String update = "/uniqueDevice/update?projectId=1&appKey=" + ANDROID_APP + "&platform=3&imei=" + IMEI + "&oaid=o-1&androidid=a-1";
        // The update, keyed by the same imei, answers the unchanged id and adds oaid and androidid
        // to the stored document.
        assertEquals(id, deviceUniqueId(get(update)));
        assertEquals("o-1", stored("androidUniqueDevice", DEVICE).getOaid());
        assertEquals("a-1", stored("androidUniqueDevice", DEVICE).getAndroidid());

        // The log is read from offset 0 each time, so any earlier line with this id also counts.
        await(() -> log("bilog.log", 0).contains(id));
    }

    @Test
    void iosAndHarmonyDevicesGoToTheirOwnCollections() throws Exception {
        awaitApp(IOS_APP);
        awaitApp(HARMONY_APP);
        // iOS uses platform 2 and Harmony uses platform 5, matching the codes seeded for those
        // apps.
        assertEquals("ios-" + DEVICE, deviceUniqueId(get("/uniqueDevice/get?projectId=1&appKey=" + IOS_APP + "&platform=2&deviceId=ios-" + DEVICE)));
        assertEquals("hm-" + DEVICE, deviceUniqueId(get("/uniqueDevice/get?projectId=1&appKey=" + HARMONY_APP + "&platform=5&deviceId=hm-" + DEVICE)));
        assertNotNull(stored("iosUniqueDevice", "ios-" + DEVICE));
        assertNotNull(stored("harmonyUniqueDevice", "hm-" + DEVICE));
        // an app answers only under its own platform
        assertEquals(40005, get("/uniqueDevice/get?projectId=1&appKey=" + IOS_APP + "&platform=3&deviceId=x").get("code"));
    }

    @Test
    void errorsAnswerTheirCodes() throws Exception {
        awaitApp(ANDROID_APP);
        // Even an unknown path is answered with a JSON body that carries code 404.
        assertEquals(404, get("/no/such/path").get("code"));
        // the platform passes isNumeric but overflows Integer.valueOf inside the biz layer
        assertEquals(50000, get("/uniqueDevice/get?projectId=1&appKey=" + ANDROID_APP + "&platform=99999999999&imei=x").get("code"));
    }
}
