/*
 * Binds settings under spring.datasource.mongo.dynamic: a primary value plus one Spring Boot
 * MongoProperties set for each projectDs entry.
 */
package com.fennolor.keel.bi.advtracking.config.properties;

import java.util.Map;

import lombok.Data;
import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "spring.datasource.mongo.dynamic")
public class MongoDataSourceProperties {
    private String primary;

    private Map<String, MongoProperties> projectDs;    // key-projectId
}
