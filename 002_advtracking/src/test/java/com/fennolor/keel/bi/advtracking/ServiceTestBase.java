/*
 * Gives integration tests one running service together with the database rows and brokers it
 * depends on. The static block runs once, when the class is loaded and before Spring builds the
 * context, so Mongo, both Kafka topics and the four app_manager rows exist by the time the service
 * starts. Subclasses call get for JSON answers over HTTP and log to read what the service wrote to
 * its log files. They call await or awaitApp to poll until a condition holds, rather than assuming
 * the attribution manager sees the new rows at once.
 */
package com.fennolor.keel.bi.advtracking;

import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;

import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import stubs.kafka.KafkaLauncher;
import stubs.mongo.MongoLauncher;

/**
 * Starts the service as BiAdvAttributionApplication does, on a random port, with Mongo and Kafka (the topics of
 * config/project/1.xml) in-process and MariaDB and Redis as .ci/hosts starts them. Project 1 has an Android, an
 * iOS, a Harmony and a PC app in app_manager before the start.
 */
@SpringBootTest(classes = BiAdvAttributionApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServiceTestBase {

    /**
     * These app keys are written as app_key in app_manager and reused by the tests in their query
     * strings, so each test's appKey always matches a seeded row.
     */
    protected static final String ANDROID_APP = "it-android-app";
    protected static final String IOS_APP = "it-ios-app";
    protected static final String HARMONY_APP = "it-harmony-app";
    protected static final String PC_APP = "it-pc-app";

    static {
        MongoLauncher.start(MongoLauncher.PORT);
        try {
            // Creates the two topics if they are missing. Later subclasses loading this class do
            // not repeat the block, because a static initializer runs once per class loader.
            KafkaLauncher.start("bilogs_1", "advclick_1");
            // Each pair is an app key and the platform code that tests send with it: 3 for
            // Android, 2 for iOS, 5 for Harmony and 4 for PC.
            for (Object[] app : new Object[][]{{ANDROID_APP, 3}, {IOS_APP, 2}, {HARMONY_APP, 5}, {PC_APP, 4}}) {
                // The Object[] is passed as the varargs array itself, so the key binds to the
                // first placeholder and the platform code to the second. REPLACE lets a rerun
                // overwrite a row with the same unique key instead of failing.
                sql("REPLACE INTO app_manager (app_key, project_id, platform, online_day, install_window, retargeting_window, retargeting_attribution_window) VALUES (?, 1, ?, '2024-01-01 00:00:00', 2592000, 2592000, 604800)", app);
            }
        } catch (Exception e) {
            // A failure here makes class initialization fail with ExceptionInInitializerError, so
            // no test of any subclass can start.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected AttributionManager attributionManager;
    @Autowired
    protected DynamicMongoTemplate mongo;

    /**
     * Runs one statement against the service's MariaDB database.
     */
    protected static void sql(String statement, Object... params) throws Exception {
        Class.forName("org.mariadb.jdbc.Driver");
        // Each call opens and closes its own connection through try-with-resources, so calls share
        // no state.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/advtracking", "keel", "keel");
             PreparedStatement ps = c.prepareStatement(statement)) {
            // JDBC placeholders are numbered from 1, hence i + 1.
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    /**
     * The raw Map.class forces the unchecked cast. The answer is the service's JSON body as a map,
     * read by callers through keys such as code and data.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> get(String pathAndQuery) {
        // TestRestTemplate resolves a relative path against the random port the service was
        // started on.
        return rest.getForObject(pathAndQuery, Map.class);
    }

    /**
     * The part of logs/&lt;file&gt; from byte offset from on ("" while the file is missing).
     */
    protected static String log(String file, long from) {
        try (RandomAccessFile f = new RandomAccessFile("logs/" + file, "r")) {
            // Clamped at zero, so an offset past the end reads nothing. For example, a length of
            // 100 with from 120 gives an empty array. The int cast limits one read to what fits in
            // an array.
            byte[] bytes = new byte[(int) Math.max(0, f.length() - from)];
            f.seek(from);
            f.readFully(bytes);
            // Decodes with the platform default charset.
            return new String(bytes);
        } catch (Exception e) {
            // Any failure, including a missing file, yields "", so callers polling with await
            // simply keep waiting.
            return "";
        }
    }

    protected void awaitApp(String appKey) throws InterruptedException {
        // Checks the key under project "1" with a null third argument.
        await(() -> attributionManager.isValidApp("1", appKey, null));
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 150 checks 200 ms apart, which is the 30 s the message states.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        // The condition is evaluated once more after the loop, so a state reached during the last
        // sleep still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 30s");
        }
    }
}
