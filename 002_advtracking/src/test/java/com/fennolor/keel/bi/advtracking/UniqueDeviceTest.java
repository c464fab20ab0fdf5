package com.fennolor.keel.bi.advtracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.UniqueDeviceEntity;
import com.fennolor.keel.bi.advtracking.manager.AppManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

class UniqueDeviceTest extends ServiceTestBase {

    static final String APP = "it-android-app";
    static final String IMEI = "imei-" + System.nanoTime();
    static final String DEVICE = "dev-" + System.nanoTime();

    @Autowired
    AppManager appManager;
    @Autowired
    DynamicMongoTemplate mongo;

    @BeforeAll
    static void registerApp() throws Exception {
        sql("INSERT INTO app_management (app_key, app_name, project_id, platform, online_state) VALUES (?, 'it', 1, 3, 1)"
                + " ON DUPLICATE KEY UPDATE platform = 3", APP);
    }

    @SuppressWarnings("unchecked")
    private String deviceUniqueId(Map<String, Object> answer) {
        assertEquals(0, answer.get("code"), answer.toString());
        return (String) ((Map<String, Object>) answer.get("data")).get("deviceUniqueId");
    }

    @Test
    void getCreatesOnceThenAnswersTheSameIdAndUpdateKeepsIt() throws Exception {
        await(() -> appManager.isValidApp(APP));
        String query = "/uniqueDevice/get?projectId=1&appKey=" + APP + "&platform=3&imei=" + IMEI;
        String id = deviceUniqueId(get(query + "&deviceId=" + DEVICE));
        assertEquals(DEVICE, id);
        assertEquals(id, deviceUniqueId(get(query + "&deviceId=other")));
        assertEquals(40000, get("/uniqueDevice/get?projectId=&appKey=" + APP + "&platform=3&imei=" + IMEI).get("code"));

        String update = "/uniqueDevice/update?projectId=1&appKey=" + APP + "&platform=3&imei=" + IMEI + "&gaid=g-1&androidid=a-1";
        assertEquals(id, deviceUniqueId(get(update)));
        mongo.switchDatabaseFactory("1");
        UniqueDeviceEntity stored = mongo.findOne(new Query(Criteria.where("imei").is(IMEI)), UniqueDeviceEntity.class, "androidUniqueDevice");
        assertEquals("g-1", stored.getGaid());
        assertEquals("a-1", stored.getAndroidid());

        await(() -> {
            try {
                return new String(Files.readAllBytes(Paths.get("logs/bilog.log"))).contains(id);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void errorsAnswerTheirCodes() {
        assertEquals(404, get("/no/such/path").get("code"));
        // the platform passes isNumeric but overflows Integer.valueOf inside the biz layer
        Map<String, Object> thrown = get("/uniqueDevice/get?projectId=1&appKey=" + APP + "&platform=99999999999&imei=x");
        assertEquals(50000, thrown.get("code"));
        assertTrue(thrown.containsKey("msg"));
    }
}
