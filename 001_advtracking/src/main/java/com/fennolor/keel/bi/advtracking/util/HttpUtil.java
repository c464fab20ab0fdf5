/*
 * Sends blocking HTTP calls through one shared OkHttpClient and adds servlet helpers for finding
 * the client IP and writing JSON replies. Each request method builds a Request, lets a non-null
 * Headers replace the builder's headers, and runs the call inside try-with-resources so the
 * response is closed. On a 2xx status it returns the body. On other statuses, get, getHttpResponse
 * and postFormBody log and return null, while postJson and postText return a JSON string of an
 * HttpResponse carrying code, message and body. getRequestParameter parses a URL's query string
 * locally, without a network call.
 */
package com.fennolor.keel.bi.advtracking.util;

import com.fennolor.keel.bi.advtracking.model.HttpResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {
    private static final Logger log = LoggerFactory.getLogger(HttpUtil.class);

    public static final String HTTP_HEADER_USER_AGENT = "User-Agent";
    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

    public static final String HTTP_APPLICATION_JSON = "application/json";
    public static final String HTTP_MULTIPART_FORM_DATA = "multipart/form-data";

    /**
     * 链接超时时间
     */
    static final int HTTP_CONNECT_TIMEOUT = 30;

    /**
     * 读取数据超时时间
     */
    static final int HTTP_READ_TIMEOUT = 30;

    /**
     * 写入数据超时时间
     */
    static final int HTTP_WRITE_TIMEOUT = 30;

    /**
     * Built once at class load and reused by every request method, so all calls share its
     * connection pool and settings; changing the builder here changes every caller.
     */
    static OkHttpClient okHttpClient;

    static {
        // Each timeout is counted in seconds, so every constant above means 30 seconds; a call
        // that runs past one fails with an IOException passed up to the caller.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(HTTP_CONNECT_TIMEOUT, TimeUnit.SECONDS);
        builder.readTimeout(HTTP_READ_TIMEOUT, TimeUnit.SECONDS);
        builder.writeTimeout(HTTP_WRITE_TIMEOUT, TimeUnit.SECONDS);
        //重试
        builder.retryOnConnectionFailure(Boolean.TRUE);
        okHttpClient = builder.build();
    }

    /**
     * 获取get请求URL中的参数列表
     *
     * @param url
     * @return
     * @throws Exception
     */
    public static Map<String, Object> getRequestParameter(String url) throws Exception {
        // Returns an empty map when the URL has no '?'. Values are always Strings despite the
        // Object type, and a repeated key keeps its last value.
        Map<String, Object> paramMap = new HashMap<>();
        int paramStartIndex = url.indexOf("?");
        if (paramStartIndex != -1) {
            String requestParams = url.substring(paramStartIndex + 1);
            String[] keyValues = requestParams.split("&");
            for (String keyValue : keyValues) {
                // Splits at the first '=' only, so 'k=a=b' gives k → 'a=b' and a bare 'b' gives b
                // → ''. URLDecoder also turns '+' into a space, so '?a=1&b&c=x%20y' yields {a=1,
                // b=, c=x y}. A malformed escape throws IllegalArgumentException.
                int equalsIndex = keyValue.indexOf("=");
                String key = URLDecoder.decode(equalsIndex == -1 ? keyValue : keyValue.substring(0, equalsIndex), "UTF-8");
                String value = equalsIndex == -1 ? "" : URLDecoder.decode(keyValue.substring(equalsIndex + 1), "UTF-8");
                paramMap.put(key, value);
            }
        }

        return paramMap;
    }


    /**
     * URIBuilder encodes the params and appends them to any query already in url; String.valueOf
     * sends a null value as the text 'null'. IO and URI errors propagate to the caller.
     */
    public static String get(String url, Map<String, Object> params, Headers headers) throws IOException, URISyntaxException {
        URIBuilder ub = new URIBuilder(url);
        if (params != null) {
            params.forEach((k, v) -> ub.addParameter(k, String.valueOf(v)));
        }
        Request.Builder requestBuilder = new Request.Builder().url(ub.build().toURL()).method("GET", null);
        if (headers != null) {
            requestBuilder.headers(headers);
        }

        try (Response response = okHttpClient.newCall(requestBuilder.build()).execute()) {
            if (response.body() == null) {
                log.warn("[get] get response is null,url={},params={},message={}", url, params, response.message());
                return null;
            }
            if (response.isSuccessful()) {
                return response.body().string();
            }
            // The wrapper exists only to feed the warning log; a non-2xx status still returns
            // null.
            HttpResponse<String> rep = new HttpResponse<String>();
            rep.setCode(response.code()).setMsg(response.message()).setData(response.body().string());
            log.warn("[get] get request failed,url={},params={},code={},message={},responseBody={}", url, params, rep.getCode(), rep.getMsg(), rep.getData());
            return null;
        }
    }


    /**
     * Same request flow as get, but a 2xx reply comes back wrapped with its status code and
     * message as well as the body. A non-2xx reply is logged and yields null, so a non-null result
     * always holds a success code.
     */
    public static HttpResponse<String> getHttpResponse(String url, Map<String, Object> params, Headers headers) throws IOException, URISyntaxException {
        URIBuilder ub = new URIBuilder(url);
        if (params != null) {
            params.forEach((k, v) -> ub.addParameter(k, String.valueOf(v)));
        }
        Request.Builder requestBuilder = new Request.Builder().url(ub.build().toURL()).method("GET", null);
        if (headers != null) {
            requestBuilder.headers(headers);
        }
        try (Response response = okHttpClient.newCall(requestBuilder.build()).execute()) {
            if (response.body() == null) {
                log.warn("[get] get response is null,url={},params={},message={}", url, params, response.message());
                return null;
            }
            HttpResponse<String> rep = new HttpResponse<String>();
            if (response.isSuccessful()) {
                rep.setCode(response.code());
                rep.setMsg(response.message());
                rep.setData(response.body().string());
                return rep;
            }
            rep.setCode(response.code()).setMsg(response.message()).setData(response.body().string());
            log.warn("[get] get request failed,url={},params={},code={},message={},responseBody={}", url, params, rep.getCode(), rep.getMsg(), rep.getData());
            return null;
        }
    }

    /**
     * FormBody encodes bodyParams as an application/x-www-form-urlencoded body, with values turned
     * into text by String.valueOf; a null map sends an empty form.
     */
    public static String postFormBody(String url, Map<String, Object> bodyParams, Headers headers) throws IOException {
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        if (bodyParams != null) {
            bodyParams.forEach((k, v) -> formBodyBuilder.add(k, String.valueOf(v)));
        }
        Request.Builder requestBuilder = new Request.Builder().url(url).post(formBodyBuilder.build());
        if (headers != null) {
            requestBuilder.headers(headers);
        }
        try (Response response = okHttpClient.newCall(requestBuilder.build()).execute()) {
            if (response.body() == null) {
                log.warn("[postFormBody] post response is null,url={},bodyParams={},message={}", url, bodyParams, response.message());
                return null;
            }
            if (response.isSuccessful()) {
                return response.body().string();
            }
            HttpResponse<String> rep = new HttpResponse<String>();
            rep.setCode(response.code()).setMsg(response.message()).setData(response.body().string());
            log.warn("[postFormBody] post request failed,url={},bodyParams={},code={},message={},responseBody={}", url, bodyParams, rep.getCode(), rep.getMsg(), rep.getData());
            return null;
        }
    }

    /**
     * Sends content as given with an application/json media type, without checking that it is
     * JSON. Only a null body gives null. Any other reply comes back as text, either the body or
     * the serialized wrapper, so callers must inspect the string to tell success from failure.
     */
    public static String postJson(String url, String content, Headers headers) throws IOException {
        RequestBody body = RequestBody.create(content, MediaType.parse(HTTP_APPLICATION_JSON));
        Request.Builder requestBuilder = new Request.Builder().url(url).post(body);

        if (headers != null) {
            requestBuilder.headers(headers);
        }

        try (Response response = okHttpClient.newCall(requestBuilder.build()).execute()) {
            if (response.body() == null) {
                log.warn("[postJson] response is null,url={},params={},message={}", url, content, response.message());
                return null;
            }
            if (response.isSuccessful()) {
                return response.body().string();
            }
            HttpResponse<String> rep = new HttpResponse<String>();
            rep.setCode(response.code()).setMsg(response.message()).setData(response.body().string());
            log.warn("[postJson] request failed,url={},params={},code={},message={},responseBody={}", url, content, rep.getCode(), rep.getMsg(), rep.getData());
            return JsonUtil.objectToJson(rep);
        }
    }

    /**
     * 发送 body 为text 的文本请求
     * @param url
     * @param content
     * @param headers
     * @return
     * @throws IOException
     */
    public static String postText(String url, String content, Headers headers) throws IOException {
        // Same flow as postJson but with a text/plain media type, including the serialized wrapper
        // on a non-2xx status.
        RequestBody body = RequestBody.create(content, MediaType.parse("text/plain"));
        Request.Builder requestBuilder = new Request.Builder().url(url).post(body);

        if (headers != null) {
            requestBuilder.headers(headers);
        }

        try (Response response = okHttpClient.newCall(requestBuilder.build()).execute()) {
            if (response.body() == null) {
                log.warn("[postJson] response is null,url={},params={},message={}", url, content, response.message());
                return null;
            }
            if (response.isSuccessful()) {
                return response.body().string();
            }
            HttpResponse<String> rep = new HttpResponse<String>();
            rep.setCode(response.code()).setMsg(response.message()).setData(response.body().string());
            log.warn("[postJson] request failed,url={},params={},code={},message={},responseBody={}", url, content, rep.getCode(), rep.getMsg(), rep.getData());
            return JsonUtil.objectToJson(rep);
        }
    }


    /**
     * Checks x-forwarded-for, then Proxy-Client-IP, then WL-Proxy-Client-IP, and falls back to the
     * socket's remote address. It moves on whenever the current value is null, empty or 'unknown'
     * in any letter case.
     */
    public static String getRemoteIp(HttpServletRequest request) {
        //经代理转发时，优先从转发头中获取真正的客户端地址
        String ip = request.getHeader("x-forwarded-for");
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        if (null != ip) {
            String[] ips = ip.split(",");
            ip = ips[0];
        }
        return null != ip ? ip.trim() : "";
    }

    public static void printToResponse(HttpServletResponse response, Object resInfo) {
        // The encoding and content type are set before getWriter, because the writer takes its
        // character encoding when it is obtained. Closing the writer flushes the reply. An
        // IOException is logged, not rethrown, and a value JsonUtil cannot serialize is printed as
        // 'null'.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        try (PrintWriter pw = response.getWriter()) {
            pw.println(JsonUtil.objectToJson(resInfo));
        } catch (IOException e) {
            log.error("[printToResponse] other exception,resInfo={}", resInfo, e);
        }
    }
}
