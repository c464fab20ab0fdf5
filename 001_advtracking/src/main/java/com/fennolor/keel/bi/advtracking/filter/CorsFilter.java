/*
 * Servlet filter that puts the same CORS headers on every response before anything else runs. For
 * non-preflight requests it then hands control down the chain.
 */
package com.fennolor.keel.bi.advtracking.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 跨域过滤器
 * Allows any origin; a preflight OPTIONS request is answered here and goes no further.
 */
public class CorsFilter implements Filter {

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String origin = request.getHeader("Origin");
        // Echoing the caller's Origin means each cross-origin caller sees its own origin allowed;
        // a request with no Origin header gets the wildcard.
        response.setHeader("Access-Control-Allow-Origin", origin == null ? "*" : origin);
        response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        response.setHeader("Access-Control-Allow-Headers", "*");
        // Browsers only accept the value true here, so responses to requests made with credentials
        // are not exposed to the page.
        response.setHeader("Access-Control-Allow-Credentials", "false");
        if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
            response.setStatus(HttpServletResponse.SC_OK);
            return;
        }
        // Non-OPTIONS requests continue with these headers already set on the response.
        chain.doFilter(req, res);
    }
}
