package com.fennolor.keel.bi.advtracking;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import stubs.mongo.MongoLauncher;

/**
 * Starts the service as BiAdvAttributionApplication does, on a random port, with Mongo in-process and
 * MariaDB and Redis as .ci/hosts starts them.
 */
@SpringBootTest(classes = BiAdvAttributionApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServiceTestBase {

    static {
        MongoLauncher.start(MongoLauncher.PORT);
    }

    @Autowired
    protected TestRestTemplate rest;

    /**
     * Runs one statement against the service's MariaDB database.
     */
    protected static void sql(String statement, Object... params) throws Exception {
        Class.forName("org.mariadb.jdbc.Driver");
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/advtracking", "keel", "keel");
             PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> get(String pathAndQuery) {
        return rest.getForObject(pathAndQuery, Map.class);
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 30s");
        }
    }
}
