package com.fennolor.keel.bi.advtracking.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to Spring beans for the classes that Spring does not create (Kafka actions, tasks), and to the
 * media beans by their code.
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

    /**
     * Null until Spring calls setApplicationContext, so getBean called earlier throws
     * NullPointerException.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        // A static field filled from an instance callback, so the last context created wins.
        applicationContext = context;
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }
}
