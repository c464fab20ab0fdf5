package stubs.kafka;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import scala.Option;

/**
 * Stand-in launcher: Kafka has no Debian package, so a real broker from Maven Central's kafka_2.13,
 * with an embedded ZooKeeper on a free port, answers on 127.0.0.1:9092. Data lives in a temp
 * folder. The arguments name topics to create (one partition each).
 */
public class KafkaLauncher {
    public static final String BOOTSTRAP = "127.0.0.1:9092";

    private static KafkaServer broker;

    /**
     * Starts ZooKeeper and the broker once per JVM, then creates the given topics if missing.
     */
    public static synchronized void start(String... topics) throws Exception {
        if (broker == null) {
            File dir = Files.createTempDirectory("kafka-stub").toFile();
            ServerCnxnFactory zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
            zkFactory.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500));

            Properties props = new Properties();
            props.put("broker.id", "0");
            props.put("zookeeper.connect", "127.0.0.1:" + zkFactory.getLocalPort());
            props.put("listeners", "PLAINTEXT://" + BOOTSTRAP);
            props.put("log.dirs", new File(dir, "logs").getAbsolutePath());
            // Kafka's defaults ask for 3 replicas (min ISR 2) for its internal topics, which one
            // broker cannot meet, so consumer groups and transactions would fail.
            props.put("offsets.topic.replication.factor", "1");
            props.put("transaction.state.log.replication.factor", "1");
            props.put("transaction.state.log.min.isr", "1");
            props.put("group.initial.rebalance.delay.ms", "0");
            broker = new KafkaServer(KafkaConfig.fromProps(props), Time.SYSTEM, Option.empty(), false);
            broker.startup();
        }
        Properties adminProps = new Properties();
        adminProps.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP);
        try (AdminClient admin = AdminClient.create(adminProps)) {
            List<NewTopic> newTopics = new ArrayList<>();
            for (String topic : topics) {
                if (!admin.listTopics().names().get().contains(topic)) {
                    newTopics.add(new NewTopic(topic, 1, (short) 1));
                }
            }
            admin.createTopics(newTopics).all().get();
        }
    }

    public static void main(String[] args) throws Exception {
        start(args);
        System.out.println("Kafka broker listening on " + BOOTSTRAP);
        broker.awaitShutdown();
    }
}
