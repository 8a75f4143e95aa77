/*
 * POSTs a string body and returns the reply as a string through one shared RestTemplate.
 */
package com.cytatia.util;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class WebUtils {
    /**
     * Only a UTF-8 String converter is registered, so bodies are sent and read as UTF-8 text.
     */
    private static final RestTemplate REST_TEMPLATE = new RestTemplate(
            Collections.singletonList(new StringHttpMessageConverter(StandardCharsets.UTF_8)));

    /**
     * POST body（UTF-8），返回应答内容；type 与 options 各调用方均传 1 与 null
     */
    public static String httpPost(String url, String body, int type, Object options) {
        // type and options are ignored. A 4xx or 5xx reply throws from RestTemplate's default
        // error handler.
        return REST_TEMPLATE.postForObject(url, body, String.class);
    }
}
