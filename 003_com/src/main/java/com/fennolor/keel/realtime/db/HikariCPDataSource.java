/*
 * Builds a single HikariCP connection pool from config/jdbc.properties. The hikaricp.* keys set
 * the pool's settings, and the jdbc.* keys give the URL and credentials. init must be called
 * before getHikariCPDataSource, which returns null until then.
 */
package com.fennolor.keel.realtime.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.FileInputStream;
import java.util.Properties;

public class HikariCPDataSource {
    private static final HikariCPDataSource instance = new HikariCPDataSource();
    private              HikariDataSource   hikariCPDataSource;

    public static HikariCPDataSource getInstance() {
        return instance;
    }

    public void init() throws Exception {
        Properties properties = new Properties();
        FileInputStream fis = new FileInputStream("config/jdbc.properties");
        properties.load(fis);
        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setDriverClassName(properties.getProperty("hikaricp.driver"));
        // A missing or non-numeric value makes the parse throw NumberFormatException, so init
        // fails before any pool is created; the same holds for the Long parses below.
        hikariConfig.setMinimumIdle(Integer.parseInt(properties.getProperty("hikaricp.minimum.idle")));
        hikariConfig.setMaximumPoolSize(Integer.parseInt(properties.getProperty("hikaricp.maximum.pool.size")));
        // Boolean.parseBoolean yields false for a missing key or any text other than true, so
        // auto-commit stays off unless it is set explicitly.
        hikariConfig.setAutoCommit(Boolean.parseBoolean(properties.getProperty("hikaricp.auto.commit")));
        hikariConfig.setIdleTimeout(Long.parseLong(properties.getProperty("hikaricp.idle.timeout")));
        hikariConfig.setPoolName(properties.getProperty("hikaricp.pool.name"));
        hikariConfig.setMaxLifetime(Long.parseLong(properties.getProperty("hikaricp.max.lifetime")));
        hikariConfig.setConnectionTimeout(Long.parseLong(properties.getProperty("hikaricp.connection.timeout")));
        hikariConfig.setConnectionTestQuery(properties.getProperty("hikaricp.connection.test-query"));
        hikariConfig.setJdbcUrl(properties.getProperty("jdbc.url"));
        hikariConfig.setUsername(properties.getProperty("jdbc.username"));
        hikariConfig.setPassword(properties.getProperty("jdbc.password"));
        // The pool exists only from this point, so every setting above must parse before the data
        // source is built.
        hikariCPDataSource = new HikariDataSource(hikariConfig);
    }

    public HikariDataSource getHikariCPDataSource() {
        return hikariCPDataSource;
    }
}
