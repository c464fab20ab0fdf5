/*
 * Serves /uniqueDevice/get and /uniqueDevice/update over GET or POST, binding request parameters
 * onto a param object. Each handler first stamps the caller's IP onto the param and logs it. It
 * then checks project id, app key and platform in that order and returns the first failing check's
 * error. Only when all three pass does it call UniqueDeviceBiz, whose HttpResponse is returned
 * unchanged. Every exit path logs the milliseconds elapsed since entry.
 */
package com.fennolor.keel.bi.advtracking.web.controller;

import com.fennolor.keel.bi.advtracking.constant.enumeration.StatusCodeEnum;
import com.fennolor.keel.bi.advtracking.model.HttpResponse;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.web.biz.UniqueDeviceBiz;
import com.fennolor.keel.bi.advtracking.web.param.UniqueDeviceGetParam;
import com.fennolor.keel.bi.advtracking.web.param.UniqueDeviceUpdateParam;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/uniqueDevice")
@RestController
public class UniqueDeviceController {

    private static final Logger log = LoggerFactory.getLogger(UniqueDeviceController.class);

    @Autowired
    UniqueDeviceBiz uniqueDeviceBiz;

    /**
     * Returns the unique id that UniqueDeviceBiz resolves for the device described by the bound
     * parameters.
     */
    @RequestMapping(value = "/get", method = {
            RequestMethod.POST, RequestMethod.GET
    })
    public HttpResponse<?> getUniqueDevice(HttpServletRequest request, HttpServletResponse response, UniqueDeviceGetParam uniqueDeviceGetParam) throws Exception {

        // Start time for the cost figure that every return path logs.
        long start = DateUtil.getCurrentMillisTime();

        // Runs before the first log and before validation, so both the logged param and the biz
        // layer see the remote IP. Any ip value bound from the request is replaced.
        uniqueDeviceGetParam.setIp(HttpUtil.getRemoteIp(request));

        log.info("[getDeviceUniqueId] get unique device id info,requestParam={}", uniqueDeviceGetParam);

        // isBlank treats null, empty and whitespace-only as missing. Because of the check order, a
        // request lacking both project id and app key gets the project-id error.
        if (StringUtils.isBlank(uniqueDeviceGetParam.getProjectId())) {
            long cost = DateUtil.getCurrentMillisTime() - start;
            log.error("[getDeviceUniqueId] project id is empty,requestParam={},cost={}ms", uniqueDeviceGetParam, cost);
            return HttpResponse.error(StatusCodeEnum.PARAM_PROJECT_ID_NEED_ERROR);
        }

        if (StringUtils.isBlank(uniqueDeviceGetParam.getAppKey())) {
            long cost = DateUtil.getCurrentMillisTime() - start;
            log.error("[getDeviceUniqueId] app key is empty,requestParam={},cost={}ms", uniqueDeviceGetParam, cost);
            return HttpResponse.error(StatusCodeEnum.PARAM_APPKEY_INVALID_ERROR);
        }

        // Platform must be non-blank and all digits. "2" passes, but "-1" and "2.0" fail, because
        // a sign or a dot is not a digit.
        if (StringUtils.isBlank(uniqueDeviceGetParam.getPlatform()) || !StringUtils.isNumeric(uniqueDeviceGetParam.getPlatform())) {
            long cost = DateUtil.getCurrentMillisTime() - start;
            log.error("[getDeviceUniqueId] invalid platform,requestParam={},cost={}ms", uniqueDeviceGetParam, cost);
            return HttpResponse.error(StatusCodeEnum.PARAM_PLATFORM_INVALID_ERROR);
        }


        // Cost is taken after this call, so the logged time includes the biz work.
        HttpResponse<?> httpResponse = uniqueDeviceBiz.getUniqueDevice(uniqueDeviceGetParam);
        long cost = DateUtil.getCurrentMillisTime() - start;
        log.info("[getDeviceUniqueId] get unique device id end,requestParam={},responseData={},cost={}ms",
                uniqueDeviceGetParam,httpResponse.getData(),cost);
        return httpResponse;
    }

    /**
     * Repeats the get flow with an update param, applying the same three checks in the same order.
     */
    @RequestMapping(value="/update",method = {
            RequestMethod.POST, RequestMethod.GET
    })
    public HttpResponse<?> updateUniqueDevice(HttpServletRequest request,HttpServletResponse response, UniqueDeviceUpdateParam uniqueDeviceUpdateParam) throws Exception {

        long start = DateUtil.getCurrentMillisTime();
        // IP is set here too before logging, so the update log and biz call carry it.
        uniqueDeviceUpdateParam.setIp(HttpUtil.getRemoteIp(request));
        log.info("[updateDeviceInfo] update unique device id info,requestParam={}",uniqueDeviceUpdateParam);

        if (StringUtils.isBlank(uniqueDeviceUpdateParam.getProjectId())) {
            long cost = DateUtil.getCurrentMillisTime() - start;
            log.error("[updateDeviceInfo] project id is empty,requestParam={},cost={}ms",uniqueDeviceUpdateParam,cost);
            return HttpResponse.error(StatusCodeEnum.PARAM_PROJECT_ID_NEED_ERROR);
        }

        if (StringUtils.isBlank(uniqueDeviceUpdateParam.getAppKey())) {
            long cost = DateUtil.getCurrentMillisTime() - start;
            log.error("[updateDeviceInfo] app key is empty,requestParam={},cost={}ms",uniqueDeviceUpdateParam,cost);
            return HttpResponse.error(StatusCodeEnum.PARAM_APPKEY_INVALID_ERROR);
        }

        // Same digits-only platform rule as in get.
        if (StringUtils.isBlank(uniqueDeviceUpdateParam.getPlatform()) || !StringUtils.isNumeric(uniqueDeviceUpdateParam.getPlatform())) {
            long cost = DateUtil.getCurrentMillisTime() - start;
            log.error("[updateDeviceInfo] invalid platform,requestParam={},cost={}ms",uniqueDeviceUpdateParam,cost);
            return HttpResponse.error(StatusCodeEnum.PARAM_PLATFORM_INVALID_ERROR);
        }


        // The biz result, success or error, is logged with its data and then returned as is.
        HttpResponse<?> httpResponse = uniqueDeviceBiz.updateUniqueDevice(uniqueDeviceUpdateParam);

        long cost = DateUtil.getCurrentMillisTime() - start;
        log.info("[updateDeviceInfo] update device info end,requestParam={},responseData={},cost={}ms",uniqueDeviceUpdateParam,httpResponse.getData(),cost);
        return httpResponse;
    }

}
