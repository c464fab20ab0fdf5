/*
 * Builds one Mongo database factory per entry in the bound projectDs map and hands them to
 * DynamicMongoTemplate with one chosen default factory. With no primary name, the first entry in
 * the map's iteration order becomes the default. With a primary name, the entry whose key equals
 * it becomes the default. Every entry, the default included, is also stored under its own key.
 */
package com.fennolor.keel.bi.advtracking.config;

import com.fennolor.keel.bi.advtracking.config.properties.MongoDataSourceProperties;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import org.springframework.util.StringUtils;

/**
 * MongoDB连接配置
 */
@Configuration
@EnableConfigurationProperties(MongoDataSourceProperties.class)
public class MongoDataSourceConfig {
    @Bean
    public DynamicMongoTemplate dynamicMongoDatasource(MongoDataSourceProperties beanProperties) {
        String primary = beanProperties.getPrimary();
        Map<String, MongoProperties> projectDatasource = beanProperties.getProjectDs();
        // With no project data sources configured, the bean method returns null and no factory is
        // created.
        if (projectDatasource == null || projectDatasource.isEmpty()) {
            return null;
        }
        SimpleMongoClientDatabaseFactory factory = null;
        Map<String, MongoDatabaseFactory> mongoDatabaseFactoryMap = new HashMap<>();
        Iterator<Map.Entry<String, MongoProperties>> datasourceIterator = projectDatasource.entrySet().iterator();
        while (datasourceIterator.hasNext()) {
            Map.Entry<String, MongoProperties> datasource = datasourceIterator.next();
            MongoProperties properties = datasource.getValue();
            // Only the URI is read from each MongoProperties entry. Any other connection property
            // in that entry is not applied here.
            SimpleMongoClientDatabaseFactory factory1 = new SimpleMongoClientDatabaseFactory(properties.getUri());
            // For example, with entries a and b and primary "b", the default is b's factory and
            // the map holds both a and b. If primary names no key, the default stays null.
            if (!StringUtils.hasText(primary) && factory == null) {
                //先选定一个默认的链接
                factory = factory1;
            } else if (StringUtils.hasText(primary) && primary.equals(datasource.getKey())) {
                //主链接
                if (factory != null) {
                    //已存在主链接，冲突
                    String defaultFactoryName = factory.getMongoDatabase().getName();
                    throw new IllegalStateException(String.format("Mongo 配置了多个主库连接, %s 和 %s 冲突", defaultFactoryName
                            , properties.getDatabase()));
                }
                //主链接
                factory = factory1;
            }
            mongoDatabaseFactoryMap.put(datasource.getKey(), factory1);
        }
        return new DynamicMongoTemplate(factory, mongoDatabaseFactoryMap);
    }


}
