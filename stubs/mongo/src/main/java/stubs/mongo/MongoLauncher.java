package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in launcher: MongoDB has no Debian package, so mongo-java-server (in-memory) answers on
 * 127.0.0.1:27017, or on the port given as the first argument.
 */
public class MongoLauncher {
    public static final int PORT = 27017;

    private static MongoServer server;

    /**
     * Starts the server once per JVM; tests call it before the service starts.
     */
    public static synchronized void start(int port) {
        if (server == null) {
            server = new MongoServer(new MemoryBackend());
            server.bind("127.0.0.1", port);
        }
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("mongo-java-server listening on 127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
    }
}
