/*
 * Holds MySQL connection-pool settings as plain fields; Lombok's @Data generates the getters and
 * setters that Spring Boot uses to bind each field by its property name.
 */
package com.fennolor.keel.bi.advtracking.config.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from the spring.datasource.mysql prefix; MySQLDataSourceConfig hands every value to Hikari.
 */
@Data
@ConfigurationProperties(prefix = "spring.datasource.mysql")
public class MySQLProperties {
    private String driverClassName;
    private int minimumIdle;
    private int maximumPoolSize;
    private boolean autoCommit;
    private long idleTimeout;
    private String poolName;
    /**
     * Relaxed binding follows the camel case as written, so this field binds from a key such as
     * max-life-time.
     */
    private long maxLifeTime;
    private long connectionTimeout;
    private String connectionTestQuery;
    private String jdbcUrl;
    private String username;
    private String password;
}
