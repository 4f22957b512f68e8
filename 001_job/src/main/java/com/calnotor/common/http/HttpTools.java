/*
 * Sends synchronous POST requests through one shared OkHttps client. The short overload posts a
 * JSON body with no config, headers or URL parameters. The full overload takes its body type from
 * config and adds the given headers and URL parameters.
 */
package com.calnotor.common.http;

import com.ejlchina.okhttps.HTTP;
import com.ejlchina.okhttps.HttpResult;

import java.util.Map;

/**
 * http 请求工具
 */
public class HttpTools {

    /**
     * Built once and shared by every call of both overloads.
     */
    static HTTP http = HTTP.builder().build();

    /**
     * 以json提交body
     */
    public static HttpResult simplePost(long entId, String url, String body) {
        return simplePost(url, body, null, null, null);
    }

    /**
     * config 中的 bodyType 指定提交格式，默认json
     */
    public static HttpResult simplePost(String url, String body, Map<String, String> config, Map<String, String> headers, Map<String, ?> urlParas) {
        String bodyType = config == null ? null : config.get("bodyType");
        HttpResult result = http.sync(url)
                .bodyType(bodyType == null ? "json" : bodyType)
                .addHeader(headers)
                .addUrlPara(urlParas)
                .setBodyPara(body)
                .post();
        // Caching the body lets callers read it after this method returns, and read it more than
        // once.
        result.getBody().cache();
        return result;
    }
}
