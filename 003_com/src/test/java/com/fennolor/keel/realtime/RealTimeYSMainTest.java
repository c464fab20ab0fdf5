/*
 * End-to-end tests push BI log lines and JSON click entities into Kafka, let the pipeline from
 * RealTimeYSMain consume them, then read the results back from the MariaDB realtime schema and
 * from TSV table files under kudu-data. The pipeline is started and fed once in the BeforeAll
 * method, and each test then polls for its own rows, so the tests share that one batch of input
 * and do not depend on each other's order. Every user id, log id and campaign id carries the RUN
 * suffix, so rows left in the database or the files by earlier runs never match a query.
 */
package com.fennolor.keel.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennolor.keel.realtime.cron.DeleteRealtimeData;
import com.fennolor.keel.realtime.db.HikariCPDataSource;
import com.fennolor.keel.realtime.db.sink.MysqlSink;
import com.fennolor.keel.realtime.db.sink.SinkTask;
import com.fennolor.keel.realtime.handler.LogHandler;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.kafka.KafkaLauncher;

/**
 * Runs the pipeline as started by RealTimeYSMain against Kafka (stubs-kafka), MariaDB, Redis and the
 * Kudu stand-in (stubs-kudu, rows in kudu-data/). Both sinks flush every 30 seconds, so the waits are long.
 */
class RealTimeYSMainTest {
    /**
     * Millisecond timestamp taken once per class load; appending it to ids keeps this run's rows
     * apart from rows written by earlier runs against the same database and files.
     */
    static final String RUN = String.valueOf(System.currentTimeMillis());

    @BeforeAll
    static void startPipeline() throws Exception {
        // The broker must be up with all three topics before main starts the pipeline, and the
        // pipeline must be running before anything is produced.
        KafkaLauncher.start("bilogs_1", "realtime_logs", "advclick_1");
        RealTimeYSMain.main(new String[0]);
        Properties props = new Properties();
        props.put("bootstrap.servers", KafkaLauncher.BOOTSTRAP);
        // Plain string producer; try-with-resources closes it at the end of the block.
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
            for (String line : new String[]{
                    line("userlogin", "9", "x" + RUN, "10.0.0.1"), // unknown platform: bilogs.xml drops it
                    line("userlogin", "3", "u" + RUN, "10.0.0.1"),
                    line("userlogin", "3", "u" + RUN, "10.0.0.1"), // same user and day: Redis drops it
                    line("addcash", "3", "u" + RUN, "r1", "10", "600", "60", "600", "0", "1", "1", "o1", "o2", "0", "p1", "0", "10.0.0.1"),
                    line("rolecreate", "2", "u" + RUN, "r1", "1", "0", "hero"),
                    line("auany_createuser", "3", "u" + RUN),
                    line("moneywarning", "3", "u" + RUN, "r1", "99999"),
                    line("steplogreport", "3", "u" + RUN, "", "m" + RUN, "", "", "", "", "", "", "", "10.0.0.1"),
                    line("adevent", "3", "u" + RUN)}) {
                // Every BI line goes to bilogs_1, whatever its log type; the type is field 4 of
                // the line, set by line().
                producer.send(new ProducerRecord<>("bilogs_1", line));
            }
            // a click entity as the tracking service writes it, twice: the same click on the same day lands once
            String click = "{\"logId\":" + RUN + ",\"tsDate\":" + RUN + ",\"ts\":" + Long.parseLong(RUN) / 1000 + ",\"platform\":3,"
                    + "\"media\":\"toutiao\",\"networkname\":\"toutiao\",\"track_id\":7,\"account_id\":\"a1\",\"campaign_id\":\"c" + RUN
                    + "\",\"adgroup_id\":\"g1\",\"creative_id\":\"cr1\"}";
            // The two sends use the exact same string, so the test for this topic can only pass if
            // the second copy is dropped.
            producer.send(new ProducerRecord<>("advclick_1", click));
            producer.send(new ProducerRecord<>("advclick_1", click));
        }
    }

    /** Fields 0-14 of a BI line (logtime, eventtime, zone, logid, logtype, game, platform, channel, subchannel, server, eventtime, -, device, -, user), then the rest. */
    static String line(String type, String platform, String user, String... rest) {
        // One clock reading feeds both the text time and the epoch seconds, so fields 0, 1 and 10
        // agree within a line.
        long now = System.currentTimeMillis();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now));
        // Field 3, the logid, is the type plus RUN, e.g. "adevent" followed by the run stamp;
        // tests look rows up by that value.
        String head = String.join("|", time, "" + now / 1000, "UTC+0800", type + RUN, type, "keel", platform, "1001", "0",
                "s1", "" + now / 1000, "", "dev1", "", user);
        // With no extra fields the line has just the 15 head fields; otherwise the extras follow
        // from field 15 on, joined by "|".
        return rest.length == 0 ? head : head + "|" + String.join("|", rest);
    }

    /**
     * Opens a fresh connection on each call; callers close it.
     */
    static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/realtime", "keel", "keel");
    }

    /**
     * Binds args to the placeholders in order, starting at JDBC index 1.
     */
    static String query(String sql, Object... args) throws Exception {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ResultSet rs = ps.executeQuery();
            // Only the first column of the first row is read; null when the query returns no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Polls until the count query is above zero, for at most 120 seconds. */
    static void await(String sql, Object... args) throws Exception {
        // Stops as soon as the count is anything but "0", or after 120 one-second sleeps; on
        // timeout it returns quietly and the caller's assertion then fails.
        for (int i = 0; i < 120 && "0".equals(query(sql, args)); i++) {
            Thread.sleep(1000);
        }
    }

    /** Rows (column -> value) of the Kudu stand-in's table file whose column holds the value; polls for at most 120 seconds. */
    static List<Map<String, String>> kuduRows(String table, String column, String value) throws Exception {
        // File name is the Impala-style table name with a .tsv suffix.
        Path file = Paths.get("kudu-data", "impala::realtime." + table + ".tsv");
        List<Map<String, String>> rows = new ArrayList<>();
        // The sleep sits in the update clause, so it also runs once after the rows are found,
        // before the loop exits.
        for (int i = 0; i < 120 && rows.isEmpty(); i++, Thread.sleep(1000)) {
            List<String> lines = Files.exists(file) ? Files.readAllLines(file) : List.of();
            for (String line : lines) {
                String[] names = lines.get(0).split("\t"), values = line.split("\t", -1);
                Map<String, String> row = new HashMap<>();
                // A short line yields only the columns it has; missing columns are absent from the
                // map, not empty.
                for (int j = 0; j < Math.min(names.length, values.length); j++) {
                    row.put(names[j], values[j]);
                }
                // The header line is tested too; it only matches when the value equals the
                // column's own name.
                if (value.equals(row.get(column))) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    @Test
    void activeUserLandsOncePerDayWithBiPlatformAndChannel() throws Exception {
        // Both userlogin lines for u+RUN are sent, so after the wait the count must be exactly 1,
        // not 2.
        await("select count(*) from realtime_activeuser where userid=?", "u" + RUN);
        assertEquals("1", query("select count(*) from realtime_activeuser where userid=?", "u" + RUN));
        assertEquals("android/huawei", query("select concat(platform,'/',channelid) from realtime_activeuser where userid=?", "u" + RUN));
        // The platform-9 line was sent before the others, so its absence is checked only after
        // u+RUN has landed.
        assertEquals("0", query("select count(*) from realtime_activeuser where userid=?", "x" + RUN));
    }

    @Test
    void otherLogTypesReachTheirTables() throws Exception {
        // One count per table; the table name is passed as the assertion message to show which one
        // failed.
        for (String table : new String[]{"realtime_addcash", "realtime_rolecreate", "realtime_moneywarning"}) {
            await("select count(*) from " + table + " where userid=?", "u" + RUN);
            assertEquals("1", query("select count(*) from " + table + " where userid=?", "u" + RUN), table);
        }
        // That type's table is looked up by logid rather than by userid.
        await("select count(*) from realtime_auany_createuser where logid=?", "auany_createuser" + RUN);
        assertEquals("1", query("select count(*) from realtime_auany_createuser where logid=?", "auany_createuser" + RUN));
    }

    @Test
    void rowsOfAWriteThatFoundNoFreeConnectionLandAtTheNextFlush() throws Exception {
        // Uses the sink of the running pipeline, not a new instance, so SinkTask below flushes
        // that same sink.
        MysqlSink sink = RealTimeLogHandlerManager.getInstance().getMysqlSink();
        LogHandler handler = sink.getLogHandler("auany_createuser");
        List<String> fields = new ArrayList<>(Arrays.asList(line("auany_createuser", "3", "u" + RUN).split("\\|")));
        // Replacing logid with t+RUN tells this row apart from the auany_createuser row sent
        // through Kafka.
        fields.set(3, "t" + RUN);
        LinkedBlockingQueue<List<String>> rows = new LinkedBlockingQueue<>(List.of(handler.formatRealTimeLog("auany_createuser", fields)));
        HikariDataSource pool = HikariCPDataSource.getInstance().getHikariCPDataSource();
        List<Connection> held = new ArrayList<>();
        try {
            // Borrowing connections up to the pool maximum leaves none for the sink's write.
            while (held.size() < pool.getMaximumPoolSize()) {
                held.add(pool.getConnection());
            }
            sink.sink(handler, rows); // waits out the pool's connection timeout
        } finally {
            // Connections are returned in finally, even if sink throws, so the flush below can get
            // one.
            for (Connection c : held) {
                c.close();
            }
        }
        // The test expects the row from the failed write to be written by this run, so a count of
        // 1 means it was not lost.
        new SinkTask(Config.getInstance().getSinkRecordLimit(), sink).run();
        assertEquals("1", query("select count(*) from realtime_auany_createuser where logid=?", "t" + RUN));
    }

    @Test
    void purgeDeletesRowsOlderThanTheOffset() throws Exception {
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyyMMdd");
        // Eight days back is past the seven-day offset and six days back is within it.
        String old = LocalDate.now().minusDays(8).format(day);
        String recent = LocalDate.now().minusDays(6).format(day);
        try (Connection c = db()) {
            // The day goes in unquoted as a yyyyMMdd number; both rows share one id so a single
            // query sees both.
            c.createStatement().executeUpdate("insert into realtime_activeuser (userid,logday) values ('p" + RUN + "'," + old + "),('p" + RUN + "'," + recent + ")");
            c.createStatement().executeUpdate("insert into realtime_auany_createuser (logid,dt) values ('p" + RUN + "'," + old + "),('p" + RUN + "'," + recent + ")");
        }
        // "-7" is the offset passed to the purge.
        DeleteRealtimeData.main(new String[]{"-7"});
        // group_concat over both rows must return just the recent day, so the old row was deleted
        // and the recent one kept.
        assertEquals(recent, query("select group_concat(logday) from realtime_activeuser where userid=?", "p" + RUN));
        assertEquals(recent, query("select group_concat(dt) from realtime_auany_createuser where logid=?", "p" + RUN));
    }

    @Test
    void logRowsReachTheirKuduTables() throws Exception {
        List<Map<String, String>> active = kuduRows("dayuseractive_kudu", "userid", "u" + RUN);
        assertEquals(1, active.size());
        // The "UTC+0800" zone field is expected to arrive as timezone 8, with platform and channel
        // as names rather than the raw 3 and 1001.
        assertEquals("8/android/huawei", active.get(0).get("timezone") + "/" + active.get(0).get("platform") + "/" + active.get(0).get("channelid"));
        List<Map<String, String>> steps = kuduRows("daysteplogreport_kudu", "devicemodel", "m" + RUN);
        assertEquals(1, steps.size());
        // The id is not present in the sent steplogreport line, so the assertion expects one to be
        // assigned and positive.
        assertTrue(Long.parseLong(steps.get(0).get("id")) > 0);
        assertEquals("u" + RUN, kuduRows("adevent_kudu", "logid", "adevent" + RUN).get(0).get("userid"));
        assertEquals("u" + RUN, kuduRows("rolecreate_kudu", "logid", "rolecreate" + RUN).get(0).get("userid"));
    }

    @Test
    void jsonClickLandsOncePerDayInZlclick() throws Exception {
        List<Map<String, String>> clicks = kuduRows("zlclick_kudu", "campaign_id", "c" + RUN);
        // Exactly one row for the campaign despite the two identical sends.
        assertEquals(1, clicks.size());
        assertEquals("android/toutiao/g1/cr1", clicks.get(0).get("platform") + "/" + clicks.get(0).get("media") + "/" + clicks.get(0).get("adgroup_id") + "/" + clicks.get(0).get("creative_id"));
    }

    @Test
    void backupTableGetsTheSameRows() throws Exception {
        // List equality compares the rows in file order and each map's columns and values, so both
        // tables must hold the same matching rows in the same order.
        assertEquals(kuduRows("adevent_kudu", "logid", "adevent" + RUN), kuduRows("adevent_kudu_bak", "logid", "adevent" + RUN));
    }
}
