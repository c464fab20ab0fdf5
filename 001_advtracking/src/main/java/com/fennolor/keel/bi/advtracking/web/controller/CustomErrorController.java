/*
 * Maps the servlet error forward to the application's HttpResponse envelope: Spring's
 * ErrorAttributes gives the failed request's status, and that status alone picks which
 * StatusCodeEnum error goes back.
 */
package com.fennolor.keel.bi.advtracking.web.controller;

import com.fennolor.keel.bi.advtracking.constant.enumeration.StatusCodeEnum;
import com.fennolor.keel.bi.advtracking.model.HttpResponse;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;

/**
 * @description: 处理全局错误状态 404 500 信息
 */
@RestController
@RequestMapping("${server.error.path:/error}")
public class CustomErrorController implements ErrorController {

    /**
     * Spring Boot supplies this bean; it reads the error details the container recorded on the
     * forwarded request.
     */
    @Autowired
    private ErrorAttributes errorAttributes;

    @RequestMapping
    public HttpResponse<String> handleError(HttpServletRequest request) {
        WebRequest webRequest = new ServletWebRequest(request);
        // Asks for stack traces as well, but only the "status" entry is read below.
        Map<String, Object> errorAttributesMap = errorAttributes.getErrorAttributes(webRequest, ErrorAttributeOptions.of(ErrorAttributeOptions.Include.STACK_TRACE));
        Integer statusCode = (Integer) errorAttributesMap.get("status");

        // Only 404 and 500 get their own codes; any other status, e.g. 403 or 400, returns
        // INVALID.
        switch (statusCode) {
            case 404:
                return HttpResponse.error(StatusCodeEnum.NOT_FOUND);
            case 500:
                return HttpResponse.error(StatusCodeEnum.SYSTEM_INTERNAL_ERROR);
            default:
                return HttpResponse.error(StatusCodeEnum.INVALID);
        }
    }
}
