/*
 * Tags each request's log output with a traceId in the SLF4J MDC, reusing the caller's traceId
 * header when one is sent.
 */
package com.fennolor.keel.bi.advtracking.filter;

import com.fennolor.keel.bi.advtracking.util.Util;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 日志id过滤器
 */
public class MdcFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        try {
            // A missing header gets a fresh hyphen-free UUID, but an empty header value is present
            // to Optional and is kept as is.
            MDC.put("traceId", Optional.ofNullable(request.getHeader("traceId")).orElse(Util.generateUUIDWithoutHyphen()));
            filterChain.doFilter(request, response);
        } finally {
            // Removing in finally clears the key even when the chain throws, so a reused thread
            // does not carry this id into its next request.
            MDC.remove("traceId");
        }
    }

}
