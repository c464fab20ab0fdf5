/*
 * Declares two Spring thread-pool beans sized from ExecutorProperties: a bounded-queue pool for
 * ordinary tasks and a scheduled pool. Both take the same core size, and each names its threads
 * with its own prefix.
 */
package com.fennolor.keel.bi.advtracking.config;

import com.fennolor.keel.bi.advtracking.config.properties.ExecutorProperties;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * 项目名称：advtracking keel
 *
 * @Description: 线程池配置
 **/
@Configuration
@EnableConfigurationProperties(ExecutorProperties.class)
public class ExecutorConfig {

    @Bean
    public ThreadPoolExecutor taskExecutor(ExecutorProperties beanProperties) {
        CustomizableThreadFactory customizableThreadFactory = new CustomizableThreadFactory("pool-task-");
        // With a bounded LinkedBlockingQueue, threads beyond the core size start only once the
        // queue is full. Tasks beyond the maximum threads plus the queue capacity are rejected by
        // the default AbortPolicy. Keep-alive is in seconds.
        return new ThreadPoolExecutor(
                beanProperties.getCorePoolSize(),
                beanProperties.getMaxPoolSize(),
                beanProperties.getKeepAliveTime(), TimeUnit.SECONDS,
                new LinkedBlockingQueue(beanProperties.getTaskQueueSize()),
                customizableThreadFactory);
    }

    @Bean
    public ScheduledThreadPoolExecutor scheduledTaskExecutor(ExecutorProperties beanProperties) {
        CustomizableThreadFactory customizableThreadFactory = new CustomizableThreadFactory("scheduledPool-task-");
        // Uses only the core size. A ScheduledThreadPoolExecutor keeps that fixed number of
        // threads, and its delay queue is unbounded.
        return new ScheduledThreadPoolExecutor(beanProperties.getCorePoolSize(), customizableThreadFactory);
    }


}
