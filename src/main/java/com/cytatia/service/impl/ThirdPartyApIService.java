/*
 * Sends an SMS request to the gateway at sms.url as a form-style POST body.
 */
package com.cytatia.service.impl;

import com.cytatia.util.WebUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 第三方接口：短信网关
 */
@Service
public class ThirdPartyApIService {
    @Value("${sms.url}")
    String smsUrl;

    public String smsDoPostAPI(String mobile, String goodsName, String templateId) {
        // Only goodsName is URL-encoded. mobile and templateId go in raw, so they must not contain
        // & or =.
        return WebUtils.httpPost(smsUrl, "mobile=" + mobile + "&templateId=" + templateId
                + "&goodsName=" + URLEncoder.encode(goodsName, StandardCharsets.UTF_8), 1, null);
    }
}
