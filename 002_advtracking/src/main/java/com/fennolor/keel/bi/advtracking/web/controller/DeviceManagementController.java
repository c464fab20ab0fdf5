/*
 * REST endpoints under /device that clear attribution data for a device, in two forms: the stored
 * attribution info and its cache. Each accepts GET or POST, resolves the caller IP, logs it with
 * the four parameters, and passes projectId, appKey, platform and deviceId unchanged to
 * DeviceManagementBiz. No parameter is validated here, so any that are absent arrive as null. The
 * biz reply is returned as-is.
 */
package com.fennolor.keel.bi.advtracking.web.controller;

import com.fennolor.keel.bi.advtracking.model.HttpResponse;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.web.biz.DeviceManagementBiz;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/device")
@RestController
public class DeviceManagementController {
    private static final Logger log = LoggerFactory.getLogger(DeviceManagementController.class);

    @Autowired
    DeviceManagementBiz deviceManagementBiz;

    /**
     * 清除设备归因信息
     */
    @RequestMapping(value = "/attribution/clean", method = {RequestMethod.POST, RequestMethod.GET})
    public HttpResponse<?> cleanDeviceAttributionInfo(HttpServletRequest request, HttpServletResponse response, String projectId, String appKey, Integer platform, String deviceId) throws Exception {
        // The caller IP is used only for the audit log line and is not passed to the biz method.
        String requestIp = HttpUtil.getRemoteIp(request);
        log.info("[cleanDeviceAttributionInfo] clean device attribution info,projectId={},appKey={},platform={},deviceId={},requestIp={}", projectId, appKey, platform, deviceId, requestIp);
        return deviceManagementBiz.cleanDeviceAttributionInfo(projectId, appKey, platform, deviceId);
    }

    /**
     * 清除归因缓存
     */
    @RequestMapping(value = "/attribution/clean/cache", method = {RequestMethod.POST, RequestMethod.GET})
    public HttpResponse<?> cleanDeviceAttributionInfoCache(HttpServletRequest request, HttpServletResponse response, String projectId, String appKey, Integer platform, String deviceId) throws Exception {
        // The log line below uses the same [cleanDeviceAttributionInfo] tag and text as the other
        // endpoint. Only the biz method called differs.
        String requestIp = HttpUtil.getRemoteIp(request);
        log.info("[cleanDeviceAttributionInfo] clean device attribution info,projectId={},appKey={},platform={},deviceId={},requestIp={}", projectId, appKey, platform, deviceId, requestIp);
        return deviceManagementBiz.cleanDeviceAttributionInfoCache(projectId, appKey, platform, deviceId);
    }
}
