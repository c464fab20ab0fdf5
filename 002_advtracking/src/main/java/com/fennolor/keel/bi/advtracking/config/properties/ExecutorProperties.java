/*
 * Holds thread pool sizing that Spring Boot binds from properties under adv-tracking.executor,
 * with Lombok supplying the getters and setters the binding uses; any key left unset stays 0.
 */
package com.fennolor.keel.bi.advtracking.config.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "adv-tracking.executor")
public class ExecutorProperties {

    /**
     * 核心线程数
     */
    private int corePoolSize;

    /**
     * 最大线程数
     */
    private int maxPoolSize;

    /**
     * 线程保活时间
     */
    private int keepAliveTime;

    /**
     * 任务队列大小
     */
    private int taskQueueSize;

}
