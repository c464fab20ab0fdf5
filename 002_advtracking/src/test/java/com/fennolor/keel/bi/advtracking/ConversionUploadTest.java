/*
 * Starts a local HTTP listener that records every request and answers one fixed JSON reply. It
 * seeds the apps and tracks in MySQL, sends clicks to advclick_1 and passes one PC click directly
 * through a media process. Each test then sends pipe-delimited BI lines to bilogs_1 and waits for
 * one of three signals: the expected request in hits, a bilog.log line, or an attribution record
 * in Mongo. The PER_CLASS lifecycle lets @BeforeAll and @AfterAll be instance methods that use the
 * server, the producer and the injected beans.
 */
package com.fennolor.keel.bi.advtracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennolor.keel.bi.advtracking.config.AdvTrackingConfig;
import com.fennolor.keel.bi.advtracking.media.manager.ConversionManager;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import stubs.kafka.KafkaLauncher;

/**
 * BI lines on the bilogs topic lead to attributions, BI lines and conversion uploads. The media "servers" are one
 * local listener on 127.0.0.1:18090, the port the shipped config/config.xml and config/project/1.xml name; callback
 * media (kuaishou, toutiao) get the listener URL through the click's callback. Ids are unique per run (Redis keeps
 * attributions and tracks between runs).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConversionUploadTest extends ServiceTestBase {

    /**
     * Listener base URL plus one app key per platform: 3 for Android, 2 for iOS and 4 for PC, as
     * inserted in setUp.
     */
    static final String URL = "http://127.0.0.1:18090/", APP = "it-conv-android", IOS = "it-conv-ios", PC = "it-conv-pc";
    /**
     * Run start in milliseconds; NOW is the same instant in Unix seconds, used for click ts and BI
     * times.
     */
    static final long T = System.currentTimeMillis(), NOW = T / 1000;
    /**
     * Every listener request stored as "millis URI body". It is a copy-on-write list because the
     * server thread appends while test threads stream it.
     */
    static final List<String> hits = new CopyOnWriteArrayList<>();
    HttpServer server;
    KafkaProducer<String, String> producer;
    @Autowired
    ConversionManager conversionManager;
    @Autowired
    AdvTrackingConfig advTrackingConfig;

    /**
     * Suffixes T so device and click ids are new on every run.
     */
    static String id(String name) {
        return name + T;
    }

    @BeforeAll
    void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18090), 0);
        server.createContext("/", x -> {
            hits.add(System.currentTimeMillis() + " " + x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // One reply serves every media: it sets code 0, result 1 and header.status 0, the
            // success values the reply types use, plus extra attribution fields.
            byte[] answer = "{\"code\":0,\"result\":1,\"header\":{\"status\":0},\"attribution\":true,\"orgId\":1,\"campaignId\":2,\"claimType\":\"Click\"}".getBytes();
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        server.start();
        // Producer on the embedded broker; each send below blocks on get(), so the record is
        // written before setup continues.
        producer = new KafkaProducer<>(Map.of("bootstrap.servers", KafkaLauncher.BOOTSTRAP), new StringSerializer(), new StringSerializer());
        for (Object[] app : new Object[][]{{APP, 3}, {IOS, 2}, {PC, 4}}) {
            // REPLACE lets reruns succeed. With a 3600 s retargeting_window, the same device
            // returning 7200 s later in the steplogreport test falls outside the window.
            sql("REPLACE INTO app_manager (app_key, project_id, platform, online_day, install_window, retargeting_window, retargeting_attribution_window, pay_callback_ratio_state) VALUES (?, 1, ?, '2024-01-01 00:00:00', 2592000, 3600, 604800, 0)", app);
        }
        // Each pair is a media code and the test step that uses it. Index i gives track id and
        // logId T+i, so T+6 is the "xhs" iOS click.
        String[][] clicks = {{"kuaishou", "active"}, {"toutiao", "new"}, {"kuaishou", "pay"}, {"toutiao", "pay"}, {"honor", "pay"}, {"weibo", "pay"}, {"xhs", "pay"}};
        for (int i = 0; i < clicks.length; i++) {
            String media = clicks[i][0], device = id(media + clicks[i][1]);
            sql("INSERT IGNORE INTO media_platform_info (media_platform_code, media_platform_name) VALUES (?, ?)", media, media);
            // upload_conversion is 1 on every track. "xhs" tracks belong to the iOS app and all
            // others to the Android app.
            sql("INSERT INTO track_info (track_id, track_name, project_id, booking, media_platform_id, app_key, upload_conversion) SELECT ?, 'it', 1, 0, media_platform_id, ?, 1 FROM media_platform_info WHERE media_platform_code = ?", T + i, media.equals("xhs") ? IOS : APP, media);
            // The callback points at the listener path media/device, which awaitHit later matches,
            // e.g. /kuaishou/kuaishouactive followed by T.
            Map<String, Object> click = new HashMap<>(Map.of("logId", T + i, "media", media, "networkname", media, "track_id", T + i, "track_name", "it", "ts", NOW - 60,
                    "callback", URL + media + "/" + device, "callback_param", "cp", "account_id", "acc"));
            // The device id is sent as its md5: as idfa for the iOS click and as oaid for the
            // others.
            click.put(media.equals("xhs") ? "idfa" : "oaid", Util.md5(device));
            // The record key is the collection and logId, e.g. androidClick- followed by T+0.
            producer.send(new ProducerRecord<>("advclick_1", (media.equals("xhs") ? "iosClick-" : "androidClick-") + (T + i), JsonUtil.objectToJson(click))).get();
        }
        PcClickDTO pcClick = new PcClickDTO();
        pcClick.setProjectId("1");
        pcClick.setPlatform(4);
        pcClick.setMedia("baidu");
        pcClick.setClickId(id("bd"));
        pcClick.setEventTime((int) NOW - 60);
        pcClick.setLogTime("2024-01-01 00:00:00");
        // The promotion URL carries bd_vid=T, which the PC pay upload is later expected to
        // forward.
        pcClick.setPromotionUrl("http://127.0.0.1/landing?bd_vid=" + T);
        // Feeds the PC click through the process bean directly rather than through the HTTP
        // endpoint.
        advTrackingConfig.getAdvTrackingProcess("baidu").processPcClick(pcClick);
        // Reloads so the apps inserted above are known before any test runs.
        attributionManager.new AttributionReloadTask().run();
        conversionManager.new ConversionReloadTask().run();
        mongo.switchDatabaseFactory("1");
        // Waits for all seven clicks: logIds T to T+5 in androidClick plus T+6 in iosClick.
        await(() -> mongo.count(new Query(Criteria.where("logId").gte(T).lt(T + clicks.length)), "androidClick") + mongo.count(new Query(Criteria.where("logId").is(T + 6)), "iosClick") == clicks.length);
    }

    @AfterAll
    void tearDown() {
        // Stops the listener at once (delay 0) and closes the producer.
        server.stop(0);
        producer.close();
    }

    void send(String line) throws Exception {
        // Blocks until the broker acknowledges the BI line.
        producer.send(new ProducerRecord<>("bilogs_1", line)).get();
    }

    /**
     * Builds a |-joined line of size fields, empty by default, with at read as index/value pairs;
     * line(3, 1, "x") gives "|x|".
     */
    static String line(int size, Object... at) {
        String[] f = new String[size];
        Arrays.fill(f, "");
        for (int i = 0; i < at.length; i += 2) {
            f[(Integer) at[i]] = String.valueOf(at[i + 1]);
        }
        return String.join("|", f);
    }

    /** A deviceactive or steplogreport line (39 fields, 40 with an iOS asatoken). */
    static String device(String type, String step, int platform, String app, String device, long receive, String... asatoken) {
        // The device id goes to field 27 on Android (platform 3) and to field 32 otherwise. The
        // line type is at field 4, the step at 11 and the app key at 38.
        String line = line(39, 0, "2024-01-01 00:00:00", 1, receive, 2, "+08:00", 3, receive, 4, type, 5, 1, 6, platform, 7, "ch", 8, "sub", 9, device, 11, step,
                12, "u" + device, 17, "1.0.0", 24, "10.0.0.1", 25, receive, 26, receive, platform == 3 ? 27 : 32, device, 34, "ua", 38, app);
        // A given asatoken is appended as a 40th field.
        return asatoken.length > 0 ? line + "|" + asatoken[0] : line;
    }

    /** A zlinappevent line (37 fields). */
    static String event(int platform, String app, String device, String pcAdid, String name, String amount) {
        // Field 13 carries the PC ad id, 20 the event name and 23 the amount. The device goes to
        // field 25 on iOS (platform 2) and to 30 otherwise.
        return line(37, 0, "2024-01-01 00:00:00", 1, NOW, 2, "+08:00", 3, NOW, 4, "zlinappevent", 5, 1, 6, platform, 7, "ch", 8, "sub", 9, device, 12, app, 13, pcAdid,
                15, "ua", 17, "u" + device, 20, name, 23, amount, 24, "CNY", platform == 2 ? 25 : 30, device, 34, "10.0.0.1", 35, NOW, 36, NOW);
    }

    static String awaitHit(String... parts) throws InterruptedException {
        String[] found = new String[1];
        // Waits for the first recorded request that contains every part and returns it; the
        // one-element array lets the lambda hand the match out.
        await(() -> (found[0] = hits.stream().filter(h -> Arrays.stream(parts).allMatch(h::contains)).findFirst().orElse(null)) != null);
        return found[0];
    }

    static void awaitBiLog(String... parts) throws InterruptedException {
        // Scans bilog.log from its start, so older lines also count. The run-unique ids in parts
        // keep those older lines from matching.
        await(() -> log("bilog.log", 0).lines().anyMatch(l -> Arrays.stream(parts).allMatch(l::contains)));
    }

    /**
     * Media of the device's first attribution in the collection, or null while none exists.
     */
    String attributedMedia(String collection, String device) {
        mongo.switchDatabaseFactory("1");
        List<Map> found = mongo.find(new Query(Criteria.where("deviceId").is(device)), Map.class, collection);
        return found.isEmpty() ? null : (String) found.get(0).get("media");
    }

    @Test
    void deviceactiveAttributesTheClickedDeviceWritesAdeventAndUploadsTheInstallToTheCallback() throws Exception {
        // Only the clicked device has a click, whose oaid was its md5, so it should attribute to
        // "kuaishou" and the other device to "organic".
        String clicked = id("kuaishouactive"), organic = id("organic");
        send(device("deviceactive", "1000", 3, APP, clicked, NOW));
        send(device("deviceactive", "1000", 3, APP, organic, NOW));
        await(() -> "kuaishou".equals(attributedMedia("androidAttribution", clicked)) && "organic".equals(attributedMedia("androidAttribution", organic)));
        // The install upload must reach the click's callback path with event_type=1.
        awaitHit("/kuaishou/" + clicked, "event_type=1");
        awaitBiLog("|adevent|", clicked);
        // Also reads partition 0 of bilogs_1 from the beginning to find the adevent line written
        // back to that topic.
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", KafkaLauncher.BOOTSTRAP), new StringDeserializer(), new StringDeserializer())) {
            TopicPartition partition = new TopicPartition("bilogs_1", 0);
            consumer.assign(List.of(partition));
            consumer.seekToBeginning(List.of(partition));
            List<String> lines = new ArrayList<>();
            await(() -> {
                consumer.poll(Duration.ofMillis(200)).forEach(r -> lines.add(r.value()));
                return lines.stream().anyMatch(l -> l.contains("|adevent|") && l.contains(clicked));
            });
        }
    }

    @Test
    void steplogreportOfANewDeviceUploadsInstallThenRegisterAndALaterReturnIsRetargeted() throws Exception {
        String device = id("toutiaonew");
        long sent = System.currentTimeMillis();
        // The new device's steplogreport must produce an adnewdevice line, then uploads with
        // event_type 0 and then 1.
        send(device("steplogreport", "1001", 3, APP, device, NOW));
        awaitBiLog("|adnewdevice|", device);
        // The first token of a hit is the listener's receive time in milliseconds.
        long install = Long.parseLong(awaitHit("/toutiao/" + device, "event_type=0").split(" ")[0]);
        long register = Long.parseLong(awaitHit("/toutiao/" + device, "event_type=1").split(" ")[0]);
        // Register must not come before install and must arrive at least the conversion delay
        // after the line was sent.
        assertTrue(install <= register && register - sent >= conversionManager.getConversionDelayMillisecond(), sent + " " + install + " " + register);
        // The same device 7200 s later, beyond the 3600 s retargeting_window, must be written as
        // adretargeting.
        send(device("steplogreport", "1001", 3, APP, device, NOW + 7200));
        awaitBiLog("|adretargeting|", device);
    }

    @Test
    void payConversionsReachTheCallbackTheConfigXmlAndTheProjectXmlUrls() throws Exception {
        String[] media = {"kuaishou", "toutiao", "honor", "weibo", "xhs"};
        for (String m : media) {
            // Attributes each pay device first with a deviceactive 10 s in the past; "xhs" uses
            // the iOS app and platform 2.
            send(device("deviceactive", "1000", m.equals("xhs") ? 2 : 3, m.equals("xhs") ? IOS : APP, id(m + "pay"), NOW - 10));
        }
        // The PC device's first open carries the md5 of the PC click id as pcAdid, which ties it
        // to the PC click sent in setUp.
        send(event(4, PC, id("pc"), Util.md5(id("bd")), "firstappopen", ""));
        await(() -> Arrays.stream(media).allMatch(m -> m.equals(attributedMedia(m.equals("xhs") ? "iosAttribution" : "androidAttribution", id(m + "pay"))))
                && "baidu".equals(attributedMedia("pcAttribution", id("pc"))));
        for (String m : media) {
            // Every pay event sends amount 600. The awaits below expect 6.0 for "kuaishou" and
            // "honor", 6 for "weibo", and 600 for "toutiao", "xhs" and the PC media.
            send(event(m.equals("xhs") ? 2 : 3, m.equals("xhs") ? IOS : APP, id(m + "pay"), "", "pay", "600"));
        }
        send(event(4, PC, id("pc"), Util.md5(id("bd")), "pay", "600"));
        awaitHit("/kuaishou/" + id("kuaishoupay"), "event_type=3", "purchase_amount=6.0");
        awaitHit("/toutiao/" + id("toutiaopay"), "event_type=2", "600");
        awaitHit("/honor?", "conversionId=10004", "payAmount=6.0", "oaid=" + id("honorpay"));
        // This hit must carry the device md5 in upper case.
        awaitHit("/weibo?", "action_type=4", "price=6", Util.md5(id("weibopay")).toUpperCase());
        // The trailing space in "/xhs " matches a URI with no query string; the body follows the
        // space.
        awaitHit("/xhs ", "413", "600", Util.md5(id("xhspay")).toUpperCase());
        awaitHit("/baidu ", "bd_vid=" + T, "600");
    }

    @Test
    void webeventsUploadToBaiduAndBaiduOcpc() throws Exception {
        for (String m : new String[]{"baidu", "baidu_ocpc"}) {
            // Sends a webevent line with platform 4 at field 6, the event name at 14, and a JSON
            // value at 15 naming the media and a landing URL with bd_vid.
            send(line(22, 1, NOW, 2, "+08:00", 3, NOW, 4, "webevent", 5, 1, 6, 4, 9, id("web"), 14, "form_submit_success",
                    15, "{\"media\":\"" + m + "\",\"url\":\"http://127.0.0.1/landing?bd_vid=" + m + T + "\"}", 20, NOW, 21, NOW));
            // Each media's upload is awaited before the next line is sent.
            awaitHit("/" + m + " ", "bd_vid=" + m + T);
        }
    }

    @Test
    void anIosDeviceactiveWithAnAsatokenAsksAsaAndWritesTheAsaAdevent() throws Exception {
        String device = id("asa");
        // The extra asatoken field is what sends this device to the asa lookup.
        send(device("deviceactive", "1000", 2, IOS, device, NOW, "token" + T));
        // Dropping the millis leaves "/asa" and the body, so the request body must be exactly the
        // token.
        assertEquals("/asa token" + T, awaitHit("/asa ", "token" + T).split(" ", 2)[1].trim());
        awaitBiLog("|adevent|", device, "Apple Search Ads");
    }
}
