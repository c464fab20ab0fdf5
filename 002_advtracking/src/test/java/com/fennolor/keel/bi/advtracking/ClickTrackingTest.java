/*
 * Seeds MySQL with media codes, project 1 and track ids derived from the run's start time. It then
 * sends click requests to the service and polls Mongo's per-platform click collections and the
 * click log until the clicks show up. The helpers get, sql, log, await, awaitApp, rest and mongo
 * are inherited from ServiceTestBase.
 */
package com.fennolor.keel.bi.advtracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennolor.keel.bi.advtracking.db.mongo.entity.ClickEntity;
import com.fennolor.keel.bi.advtracking.util.Util;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Clicks from the three entries (click impression, short link, PC click) reach the click log and Mongo; the app
 * clicks go through the advclick topic. Track ids are unique per run (the service caches tracks in Redis).
 */
class ClickTrackingTest extends ServiceTestBase {

    /**
     * Run start in milliseconds; every track id is T plus a small offset, so each run uses fresh
     * ids.
     */
    static final long T = System.currentTimeMillis();
    /**
     * Each track's jump link is this prefix plus its track id, which the redirect asserts compare
     * against Location.
     */
    static final String JUMP = "http://127.0.0.1/landing/";

    @BeforeAll
    static void tracks() throws Exception {
        // INSERT IGNORE skips duplicate-key errors, so media rows left by other tests or runs do
        // not fail the setup.
        for (String media : new String[]{"kuaishou", "tencentV3", "marketing", "weibo"}) {
            sql("INSERT IGNORE INTO media_platform_info (media_platform_code, media_platform_name) VALUES (?, ?)", media, media);
        }
        sql("INSERT IGNORE INTO project_manager (project_id, pid) VALUES (1, 1)");
        // Each row is track id, app key and media code; the SELECT resolves media_platform_id from
        // the code. T+3 and T+6 are left for the onelink and short link.
        Object[][] tracks = {{T + 1, ANDROID_APP, "kuaishou"}, {T + 2, IOS_APP, "tencentV3"}, {T + 4, IOS_APP, "kuaishou"},
                {T + 5, PC_APP, "tencentV3"}, {T + 6, IOS_APP, "marketing"}, {T + 7, ANDROID_APP, "weibo"}};
        for (Object[] t : tracks) {
            sql("INSERT INTO track_info (track_id, track_name, project_id, booking, media_platform_id, app_key, jump_link) SELECT ?, 'it', 1, 0, media_platform_id, ?, ? FROM media_platform_info WHERE media_platform_code = ?", t[0], t[1], JUMP + t[0], t[2]);
        }
        // Onelink T+3 points its iOS side at T+4 and its Android side at T+1, both "kuaishou"
        // tracks.
        sql("INSERT INTO track_onelink (track_id, project_id, media_platform_id, ios_track_id, android_track_id) SELECT ?, 1, media_platform_id, ?, ? FROM media_platform_info WHERE media_platform_code = 'kuaishou'", T + 3, T + 4, T + 1);
        // Short code "c"+T resolves to track T+6, whose jump link the /tk test expects.
        sql("INSERT INTO track_short (track_id, track_short_code, onelink_type) VALUES (?, ?, 0)", T + 6, "c" + T);
    }

    /**
     * Redirect following is turned off so the 302 itself and its Location header can be checked.
     */
    private void assertRedirect(String path, String ua, long trackId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(rest.getRootUri() + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", ua);
        assertEquals(302, c.getResponseCode());
        assertEquals(JUMP + trackId, c.getHeaderField("Location"));
    }

    private List<ClickEntity> clicks(String collection, Criteria criteria) {
        mongo.switchDatabaseFactory("1");
        return mongo.find(new Query(criteria), ClickEntity.class, collection);
    }

    private List<ClickEntity> clicks(String collection, long trackId) {
        return clicks(collection, Criteria.where("track_id").is(trackId));
    }

    /**
     * Reads clickbilog.log from offset 0 and requires each value as a whole |-delimited field, so
     * 12 does not match inside |123|.
     */
    private static void assertClickLogged(Object... values) {
        String clickLog = log("clickbilog.log", 0);
        for (Object value : values) {
            assertTrue(clickLog.contains("|" + value + "|"), value + " not in the click log");
        }
    }

    @Test
    void clickImpressionGoesThroughTheAdvclickTopicIntoThePlatformsClickCollection() throws Exception {
        awaitApp(ANDROID_APP);
        awaitApp(IOS_APP);
        awaitApp(PC_APP);
        // Current app log length, used as the start offset so the await below only sees lines
        // written after this point.
        long appLog = new File("logs/advtracking.log").length();
        String click = "/tracking/clickImpression?pid=1&ts=1700000000&track_id=";
        // kuaishou, Android: mongoBatchSize (3) clicks of one collection are saved as one batch
        assertEquals(0, get(click + (T + 1) + "&os=0").get("code"));
        assertEquals(0, get(click + (T + 1) + "&os=0").get("code"));
        // The third click for T+1 sets redirect_flag=true and must answer 302 to that track's jump
        // link.
        assertRedirect(click + (T + 1) + "&os=0&redirect_flag=true", "it", T + 1);
        // Without a track_id the endpoint answers code 40002.
        assertEquals(40002, get("/tracking/clickImpression?pid=1&os=0").get("code"));
        // tencentV3, iOS; a onelink click takes the track of the OS (kuaishou "1" = iOS); a PC app's track: pcClick
        get(click + (T + 2) + "&os=ios");
        get(click + (T + 3) + "&os=1&onelink_type=true");
        get(click + (T + 5) + "&click_id=ck" + T);

        // Three androidClick clicks reach the batch size, so the bulk-save line for that
        // collection must appear.
        await(() -> log("advtracking.log", appLog).contains("[kStreamForeach] bulk save mongo success,projectId=1,mongoTableName=androidClick"));
        assertEquals(3, clicks("androidClick", T + 1).size());
        // weibo, Android with an oaid_md5 alone (no imei, mac or android id)
        get(click + (T + 7) + "&os=0&oaid_md5=OAID" + T);
        // fewer than mongoBatchSize: saved after mongoBatchInterval
        await(() -> clicks("iosClick", T + 2).size() == 1 && clicks("iosClick", T + 4).size() == 1 && clicks("pcClick", T + 5).size() == 1
                && clicks("androidClick", T + 7).size() == 1);
        // "OAID"+T was sent as oaid_md5 and "oaid"+T is what gets stored.
        assertEquals("oaid" + T, clicks("androidClick", T + 7).get(0).getOaid());
        // The PC click stores the md5 of its click_id as clidMd5.
        assertEquals(Util.md5("ck" + T), clicks("pcClick", T + 5).get(0).getClidMd5());
        // T+4 received no direct click; it appears in the log and in iosClick only through the
        // onelink click on T+3.
        assertClickLogged(T + 1, T + 2, T + 4, T + 5);
    }

    @Test
    void shortLinkRecordsTheClickAndRedirects() throws Exception {
        awaitApp(IOS_APP);
        // The short link is sent with an iPhone User-Agent; the click for T+6, an iOS app track,
        // is expected in iosClick.
        assertRedirect("/tk/c" + T, "Mozilla/5.0 (iPhone; CPU iPhone OS 16_6 like Mac OS X)", T + 6);
        // An unknown short code answers code 999 instead of redirecting.
        assertEquals(999, get("/tk/none" + T).get("code"));
        await(() -> clicks("iosClick", T + 6).size() == 1);
        assertClickLogged(T + 6);
    }

    @Test
    void pcClickOfAPcMediaIsSavedAndAnswersTheClickIdMd5() throws Exception {
        String clickId = "pc" + T;
        // The endpoint answers the md5 of the click id as data. The find below has no await, so
        // the click must already be in pcClick when the endpoint replies.
        assertEquals(Util.md5(clickId), get("/tracking/pc/click?projectId=1&media=baidu&platform=4&clickId=" + clickId).get("data"));
        assertEquals(1, clicks("pcClick", Criteria.where("clickId").is(clickId)).size());
        assertClickLogged(clickId);
        // A missing projectId gives 40000, and an unknown media gives 40001.
        assertEquals(40000, get("/tracking/pc/click?media=baidu&clickId=" + clickId).get("code"));
        assertEquals(40001, get("/tracking/pc/click?projectId=1&media=none&clickId=" + clickId).get("code"));
    }
}
