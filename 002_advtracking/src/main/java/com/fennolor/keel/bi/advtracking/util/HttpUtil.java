/*
 * Wraps one shared OkHttp client for outbound GET and POST calls, and adds servlet helpers that
 * read a caller's IP and write a JSON reply. Each request method builds a URL or body from a
 * parameter map or string and copies the optional headers. It then executes the call synchronously
 * and closes the response through try-with-resources. A 2xx response returns the body text. A
 * failure is logged with code, message and body, then yields either null or, for the JSON and text
 * posts, the failure serialized through JsonUtil. getRequestParameter parses a URL's query string
 * into a map without touching the network.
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

/**
 * http请求
 */
public class HttpUtil {
    private static final Logger log = LoggerFactory.getLogger(HttpUtil.class);

    public static final String HTTP_HEADER_USER_AGENT = "User-Agent";
    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

    public static final String HTTP_APPLICATION_JSON = "application/json";
    public static final String HTTP_MULTIPART_FORM_DATA = "multipart/form-data";

    /**
     * All three timeouts are in seconds and are applied by the static block below when the shared
     * client is built.
     */
    final static int HTTP_CONNECT_TIMEOUT = 30;
    final static int HTTP_READ_TIMEOUT = 30;
    final static int HTTP_WRITE_TIMEOUT = 30;

    /**
     * Built once in the static initializer and used by every request method, so all calls share
     * this single client and its connection pool.
     */
    static OkHttpClient okHttpClient = null;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(HTTP_CONNECT_TIMEOUT, TimeUnit.SECONDS);
        builder.readTimeout(HTTP_READ_TIMEOUT, TimeUnit.SECONDS);
        builder.writeTimeout(HTTP_WRITE_TIMEOUT, TimeUnit.SECONDS);
        // Lets OkHttp retry after a connection-level failure; HTTP error status codes are not
        // retried by this setting.
        builder.retryOnConnectionFailure(true);
        okHttpClient = builder.build();
    }

    /**
     * Returns an empty map when the URL has no "?". Values are always Strings even though the map
     * type is Object. A repeated key keeps its last value because HashMap.put replaces, so
     * "a?x=1&y&x=2" gives {x="2", y=""}. URLDecoder turns "+" into a space and throws on a
     * malformed % escape.
     */
    public static Map<String, Object> getRequestParameter(String url) throws Exception{
        Map<String,Object> paramMap=new HashMap<>();

        // The URL is split first and each key and value is decoded afterwards, so an encoded "&"
        // or "=" inside a value stays part of that value.
        // Only the first "?" counts. Everything after it, including any later "?", is treated as
        // the query string.
        int paramStartIndex=url.indexOf("?");

        if (paramStartIndex!=-1){
            String requestParams=url.substring(paramStartIndex+1);
            // ?q1=3&q2=listStatus
            String[] keyValues=requestParams.split("&");
            // An empty segment, as between "&&", has no "=" and is stored as an empty key with an
            // empty value.
            for (String keyValue:keyValues){
                // Only the first "=" splits, so "k=a=b" yields key "k" and value "a=b".
                int equalsIndex=keyValue.indexOf("=");
                if (equalsIndex==-1){
                    // 无"="的参数按空值处理
                    paramMap.put(URLDecoder.decode(keyValue,"UTF-8"),"");
                    continue;
                }
                String key=URLDecoder.decode(keyValue.substring(0,equalsIndex),"UTF-8");
                String value=URLDecoder.decode(keyValue.substring(equalsIndex+1),"UTF-8");
                paramMap.put(key,value);
            }
        }
        return paramMap;
    }

    /**
     * 发送GET请求
     *
     * @param url
     * @param params
     * @param headers
     * @return
     * @throws URISyntaxException
     */
    public static String get(String url, final Map<String, Object> params, Headers headers) throws IOException, URISyntaxException {
        // URIBuilder parses the base URL and throws URISyntaxException if it is malformed.
        // addParameter appends rather than replaces, so a name already in the URL is sent twice.
        // String.valueOf sends a null value as the text "null".
        URIBuilder ub = new URIBuilder(url);
        if (params != null) {
            params.forEach((k, v) -> {
                ub.addParameter(k, String.valueOf(v));
            });
        }
        // OkHttp requires a null body for GET, hence method("GET", null).
        Request.Builder rb = new Request.Builder().url(ub.build().toURL()).method("GET", null);
        if (headers != null) {
            // headers() replaces every header on the builder with this set.
            rb.headers(headers);
        }
        // execute() blocks until a response arrives or a timeout fires, and I/O failures propagate
        // as IOException. Closing the response on every return path releases its connection back
        // to the client.
        try (Response response = okHttpClient.newCall(rb.build()).execute()) {
            if (response.body() == null) {
                log.warn("[get] get response is null,url={},params={},message={}", url, params, response.message());
                return null;
            }

            if (response.isSuccessful()) {
                // string() reads the whole body into memory and can be consumed only once.
                return response.body().string();
            } else {
                // rep only feeds the log line; the method still returns null, so callers cannot
                // tell a failed status from a missing body.
                HttpResponse<String> rep = new HttpResponse<>();
                rep.setCode(response.code()).setMsg(response.message()).setData(response.body().string());
                log.warn("[get] get request failed,url={},params={},code={},message={},responseBody={}", url, params, rep.getCode(), rep.getMsg(), rep.getData());
            }
        }
        return null;
    }

    /**
     * 发送GET请求
     *
     * @param url
     * @param params
     * @param headers
     * @return
     * @throws URISyntaxException
     */
    public static HttpResponse<String> getHttpResponse(String url, final Map<String, Object> params, Headers headers) throws IOException, URISyntaxException {
        // Builds the request exactly as get does, but a 2xx result comes back wrapped with its
        // code and message so callers can see the status. A non-2xx status still returns null
        // after logging.
        URIBuilder ub = new URIBuilder(url);
        if (params != null) {
            params.forEach((k, v) -> {
                ub.addParameter(k, String.valueOf(v));
            });
        }
        Request.Builder rb = new Request.Builder().url(ub.build().toURL()).method("GET", null);
        if (headers != null) {
            rb.headers(headers);
        }
        try (Response response = okHttpClient.newCall(rb.build()).execute()) {
            if (response.body() == null) {
                log.warn("[get] get response is null,url={},params={},message={}", url, params, response.message());
                return null;
            }
            HttpResponse<String> rep = new HttpResponse<>();
            if (response.isSuccessful()) {
                rep.setCode(response.code());
                rep.setMsg(response.message());
                rep.setData(response.body().string());
                return rep;
            } else {
                rep.setCode(response.code()).setMsg(response.message()).setData(response.body().string());
                log.warn("[get] get request failed,url={},params={},code={},message={},responseBody={}", url, params, rep.getCode(), rep.getMsg(), rep.getData());
            }
        }
        return null;
    }

    /**
     * post请求,bodyParams表单参数
     *
     * @param url
     * @param bodyParams
     * @param headers
     * @return
     * @throws IOException
     */
    public static String postFormBody(String url, final Map<String, Object> bodyParams, Headers headers) throws IOException {
        // FormBody sends the map url-encoded in the request body, and a null map posts an empty
        // form. Unlike get, url is used as given and no query parameters are added.
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        if (bodyParams != null) {
            bodyParams.forEach((k, v) -> {
                bodyBuilder.add(k, String.valueOf(v));
            });
        }
        Request.Builder rb = new Request.Builder().url(url).post(bodyBuilder.build());
        if (headers != null) {
            rb.headers(headers);
        }
        try (Response response = okHttpClient.newCall(rb.build()).execute()) {
            if (response.body() == null) {
                log.warn("[postFormBody] post response is null,url={},bodyParams={},message={}", url, bodyParams, response.message());
                return null;
            }

            if (response.isSuccessful()) {
                return response.body().string();
            } else {
                HttpResponse<String> rep = new HttpResponse<>();
                rep.setCode(response.code()).setMsg(response.message()).setData(response.body().string());
                log.warn("[postFormBody] post request failed,url={},bodyParams={},code={},message={},responseBody={}", url, bodyParams, rep.getCode(), rep.getMsg(), rep.getData());
            }
        }
        return null;
    }

    /**
     * post请求url参数和post参数为json
     *
     * @param url
     * @param urlParams
     * @param content
     * @param headers
     * @return
     * @throws Exception
     */
    public static String postUrlParamAndJson(String url, final Map<String, Object> urlParams,
                                             String content, Headers headers) throws Exception {
        // Parameters go into the query string while content becomes the JSON body; an empty map
        // leaves the URL unchanged.
        URIBuilder ub = new URIBuilder(url);
        if (urlParams != null && !urlParams.isEmpty()) {
            urlParams.forEach((k, v) -> {
                ub.addParameter(k, String.valueOf(v));
            });
        }
        // With no charset in the media type, OkHttp encodes the string as UTF-8.
        RequestBody body = RequestBody.create(content, MediaType.parse(HTTP_APPLICATION_JSON));
        Request.Builder rb = new Request.Builder().url(ub.build().toURL()).post(body);
        if (headers != null) {
            rb.headers(headers);
        }
        try (Response response = okHttpClient.newCall(rb.build()).execute()) {
            if (response.body() == null) {
                log.warn("[postJson] response is null,url={},params={},message={}", url, content, response.message());
                return null;
            }

            if (response.isSuccessful()) {
                return response.body().string();
            } else {
                HttpResponse<String> rep = new HttpResponse<>();
                rep.setCode(response.code()).setMsg(response.message()).setData(response.body().string());
                log.warn("[postJson] request failed,url={},params={},code={},message={},responseBody={}", url, content, rep.getCode(), rep.getMsg(), rep.getData());
                // On a non-2xx status the caller receives the serialized HttpResponse instead of
                // null. For example, a 500 with body "err" returns JSON carrying 500, its message
                // and "err". Success and failure therefore both return a string, and callers must
                // inspect its content to tell them apart. objectToJson yields null if
                // serialization fails.
                return JsonUtil.objectToJson(rep);
            }
        }
    }

    /**
     * post请求,content为json
     *
     * @param url
     * @param content
     * @param headers
     * @return
     * @throws IOException
     */
    public static String postJson(String url, String content, Headers headers) throws IOException {
        // Posts content as-is with an application/json type, and follows the same result rules as
        // postUrlParamAndJson.
        RequestBody body = RequestBody.create(content, MediaType.parse(HTTP_APPLICATION_JSON));
        Request.Builder rb = new Request.Builder().url(url).post(body);
        if (headers != null) {
            rb.headers(headers);
        }
        try (Response response = okHttpClient.newCall(rb.build()).execute()) {
            if (response.body() == null) {
                log.warn("[postJson] response is null,url={},params={},message={}", url, content, response.message());
                return null;
            }

            if (response.isSuccessful()) {
                return response.body().string();
            } else {
                HttpResponse<String> rep = new HttpResponse<>();
                rep.setCode(response.code()).setMsg(response.message()).setData(response.body().string());
                log.warn("[postJson] request failed,url={},params={},code={},message={},responseBody={}", url, content, rep.getCode(), rep.getMsg(), rep.getData());
                return JsonUtil.objectToJson(rep);
            }
        }
    }

    /**
     * post请求,content为纯文本
     *
     * @param url
     * @param content
     * @param headers
     * @return
     * @throws IOException
     */
    public static String postText(String url, String content, Headers headers) throws IOException {
        // Same flow as postJson, but the body is labelled text/plain.
        RequestBody body = RequestBody.create(content, MediaType.parse("text/plain"));
        Request.Builder rb = new Request.Builder().url(url).post(body);
        if (headers != null) {
            rb.headers(headers);
        }
        try (Response response = okHttpClient.newCall(rb.build()).execute()) {
            if (response.body() == null) {
                log.warn("[postJson] response is null,url={},params={},message={}", url, content, response.message());
                return null;
            }

            if (response.isSuccessful()) {
                return response.body().string();
            } else {
                HttpResponse<String> rep = new HttpResponse<>();
                rep.setCode(response.code()).setMsg(response.message()).setData(response.body().string());
                log.warn("[postJson] request failed,url={},params={},code={},message={},responseBody={}", url, content, rep.getCode(), rep.getMsg(), rep.getData());
                return JsonUtil.objectToJson(rep);
            }
        }
    }

    /**
     * ip
     *
     * @param request
     * @return
     */
    public static String getRemoteIp(HttpServletRequest request) {
        // Tries the forwarding headers in a fixed order, then the socket address. Each fallback
        // runs only while the value so far is null, empty or "unknown" in any case.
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
        // Returns an empty string rather than null when no address was found.
        return null != ip ? ip.trim() : "";
    }

    /**
     * response打印
     *
     * @param response
     * @param resInfo
     */
    public static void printToResponse(HttpServletResponse response, Object resInfo) {
        // Encoding and content type are set before getWriter() so the writer is created with
        // UTF-8.
        response.setCharacterEncoding("UTF-8");
        response.setContentType(HTTP_APPLICATION_JSON);
        // Closing the writer flushes it to the response. If serialization fails, println writes
        // the text "null".
        try (PrintWriter pw = response.getWriter()) {
            pw.println(JsonUtil.objectToJson(resInfo));
        } catch (IOException e) {
            // The exception is logged and swallowed, so the caller gets no signal that the write
            // failed.
            log.error("[printToResponse] other exception,resInfo={}", resInfo, e);
        }
    }
}
