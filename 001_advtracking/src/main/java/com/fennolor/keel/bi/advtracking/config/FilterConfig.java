/*
 * Registers the CORS filter and the MDC filter for every request path, with explicit ordering.
 */
package com.fennolor.keel.bi.advtracking.config;

import com.fennolor.keel.bi.advtracking.filter.CorsFilter;
import com.fennolor.keel.bi.advtracking.filter.MdcFilter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FilterConfig {

    @Bean
    public FilterRegistrationBean<CorsFilter> corsFilter() {
        FilterRegistrationBean<CorsFilter> filterRegistrationBean = new FilterRegistrationBean<>();
        filterRegistrationBean.setFilter(new CorsFilter());
        // Integer.MIN_VALUE is the lowest order value, so CORS handling runs ahead of every other
        // registered filter.
        filterRegistrationBean.setOrder(Integer.MIN_VALUE);
        filterRegistrationBean.setEnabled(true);
        filterRegistrationBean.addUrlPatterns("/*");
        return filterRegistrationBean;
    }

    @Bean
    public FilterRegistrationBean<MdcFilter> mdcFilter() {
        FilterRegistrationBean<MdcFilter> filterRegistrationBean = new FilterRegistrationBean<>();
        filterRegistrationBean.setFilter(new MdcFilter());
        // Ten above the CORS filter, so this runs right after it and before filters with larger
        // order values.
        filterRegistrationBean.setOrder(Integer.MIN_VALUE + 10);
        filterRegistrationBean.setEnabled(true);
        filterRegistrationBean.addUrlPatterns("/*");
        return filterRegistrationBean;
    }
}
