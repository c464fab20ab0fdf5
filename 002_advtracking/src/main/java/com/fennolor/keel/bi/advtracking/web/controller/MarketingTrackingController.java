/*
 * Handles GET /tk/{tkid} at the application root, since the class has no class-level mapping. The
 * short code from the path, the caller IP and the User-Agent go to MarketingTrackingBiz.click. The
 * method returns void, so any reply to the client is whatever the biz call writes to the servlet
 * response.
 */
package com.fennolor.keel.bi.advtracking.web.controller;

import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.web.biz.MarketingTrackingBiz;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MarketingTrackingController {

    private static final Logger log = LoggerFactory.getLogger(MarketingTrackingController.class);

    @Autowired
    MarketingTrackingBiz marketingTrackingBiz;

    @GetMapping("/tk/{tkid}")
    public void click(HttpServletRequest request, HttpServletResponse response, @PathVariable("tkid") String trackShortCode) throws Exception {
        String clientIp = HttpUtil.getRemoteIp(request);
        // The User-Agent is read directly from the header and is null when the client sends none.
        String ua = request.getHeader("User-Agent");
        log.info("[click] click request,trackShortCode={},ip={},ua={}", trackShortCode, clientIp, ua);
        marketingTrackingBiz.click(response, trackShortCode, clientIp, ua);
    }
}
