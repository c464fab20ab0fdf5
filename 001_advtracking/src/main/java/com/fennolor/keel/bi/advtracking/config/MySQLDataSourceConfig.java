/*
 * Builds the relational connection pool as a HikariDataSource from the bound MySQLProperties. This
 * stands in for the excluded auto-configured DataSource. Pool sizing, timeouts, the test query and
 * credentials are copied directly from the properties without defaults or checks.
 */
package com.fennolor.keel.bi.advtracking.config;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.fennolor.keel.bi.advtracking.config.properties.MySQLProperties;

import javax.sql.DataSource;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MySQL连接配置
 */
@Configuration
@EnableConfigurationProperties(MySQLProperties.class)
public class MySQLDataSourceConfig {
    @Bean
    public DataSource datasourceAmmp(MySQLProperties baseProperties) {
        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setDriverClassName(baseProperties.getDriverClassName());
        hikariConfig.setMinimumIdle(baseProperties.getMinimumIdle());
        hikariConfig.setMaximumPoolSize(baseProperties.getMaximumPoolSize());
        hikariConfig.setAutoCommit(baseProperties.isAutoCommit());
        hikariConfig.setIdleTimeout(baseProperties.getIdleTimeout());
        hikariConfig.setPoolName(baseProperties.getPoolName());
        hikariConfig.setMaxLifetime(baseProperties.getMaxLifeTime());
        hikariConfig.setConnectionTimeout(baseProperties.getConnectionTimeout());
        hikariConfig.setConnectionTestQuery(baseProperties.getConnectionTestQuery());

        hikariConfig.setJdbcUrl(baseProperties.getJdbcUrl());
        hikariConfig.setUsername(baseProperties.getUsername());
        hikariConfig.setPassword(baseProperties.getPassword());

        // The HikariDataSource constructor starts the pool at once, so a bad URL or bad
        // credentials fail when the bean is created, not at first use.
        return new HikariDataSource(hikariConfig);
    }
}
