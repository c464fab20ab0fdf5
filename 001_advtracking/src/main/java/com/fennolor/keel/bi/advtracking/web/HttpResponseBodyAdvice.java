/*
 * Applies to every controller. The body hooks accept all converters and return each body
 * unchanged, while handleException turns any exception thrown by a handler into a
 * SYSTEM_INTERNAL_ERROR response after logging the request. The request is cast to
 * ContentCachingRequestWrapper, so the detailed log line appears only for requests that were
 * wrapped before reaching the controller.
 */
package com.fennolor.keel.bi.advtracking.web;

import com.fennolor.keel.bi.advtracking.constant.enumeration.StatusCodeEnum;
import com.fennolor.keel.bi.advtracking.model.HttpResponse;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;

import java.net.URLDecoder;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;
import org.springframework.web.util.ContentCachingRequestWrapper;

@ControllerAdvice
public class HttpResponseBodyAdvice implements ResponseBodyAdvice<Object> {

    private static final Logger log = LoggerFactory.getLogger(HttpResponseBodyAdvice.class);


    /**
     * Returning true sends every response body through beforeBodyWrite, which passes it on as is.
     */
    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType, Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
        return body;
    }

    @ExceptionHandler(Exception.class)
    @ResponseBody
    public HttpResponse<?> handleException(HttpServletRequest request, Exception e) {
        try {
            // A failure while gathering these fields, such as an unwrapped request, no query
            // string or no character encoding, skips the detailed log and lands in the catch
            // below.
            ContentCachingRequestWrapper httpClientServletRequest = (ContentCachingRequestWrapper) request;
            String uri = httpClientServletRequest.getRequestURI();
            String method = httpClientServletRequest.getMethod();
            String uriParam = URLDecoder.decode(httpClientServletRequest.getQueryString(), "UTF-8");
            // The wrapper holds only bytes the controller already read, so the logged body can be
            // empty or partial.
            String bodyParam = URLDecoder.decode(new String(httpClientServletRequest.getContentAsByteArray(), Charset.forName(httpClientServletRequest.getCharacterEncoding())), "UTF-8");
            String ip = HttpUtil.getRemoteIp(request);
            // Binding errors log only their message; for other exceptions e is the extra argument
            // after five placeholders, which SLF4J logs as a throwable with its stack trace.
            if (e instanceof BindException) {
                log.error("[handleException] request exception,method={},uri={},uriParam={},bodyParam={},ip={},errMsg={}", method, uri, uriParam, bodyParam, ip, e.getMessage());
            } else {
                log.error("[handleException] request exception,method={},uri={},uriParam={},bodyParam={},ip={}", method, uri, uriParam, bodyParam, ip, e);
            }
        }catch (Exception ex){
            // Logs the original exception, not the one raised while gathering details.
            log.error("[handleException] unknown exception", e);
        }
        // Every exception type gets this same error code, however it was logged.
        return HttpResponse.error(StatusCodeEnum.SYSTEM_INTERNAL_ERROR);
    }
}
