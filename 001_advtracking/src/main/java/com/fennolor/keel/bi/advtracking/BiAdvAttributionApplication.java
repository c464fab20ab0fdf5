/*
 * Starts the Spring Boot service and runs the one-time setup in AdvTrackingConfig.init after the
 * context is ready. The automatic DataSource and Mongo setup is turned off because the config
 * classes build those connections from their own properties. Mapper interfaces are picked up from
 * the dao package.
 */
package com.fennolor.keel.bi.advtracking;

import com.fennolor.keel.bi.advtracking.config.AdvTrackingConfig;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;

@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class, MongoAutoConfiguration.class})
@MapperScan("com.fennolor.keel.bi.advtracking.db.dao")
public class BiAdvAttributionApplication implements ApplicationRunner {

    @Autowired
    AdvTrackingConfig advTrackingConfig;

    public static void main(String[] args) {
        SpringApplication.run(BiAdvAttributionApplication.class, args);
    }

    // This runs once, after the application context has started. An exception thrown by init stops
    // startup.
    @Override
    public void run(ApplicationArguments args) throws Exception {
        advTrackingConfig.init();
    }
}
