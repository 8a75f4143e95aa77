/*
 * Exposes three endpoints under /weChatPay that hand WeChat Pay work to WeChatPayService: placing
 * a payment order, polling an order's result, and receiving WeChat's payment notification. The
 * first two return the service's result directly as the response body. The callback turns the
 * service's map into the XML reply.
 */
package com.cytatia.controller;

import com.cytatia.enumeration.TradeType;
import com.cytatia.pojo.OuterUserInfo;
import com.cytatia.service.impl.WeChatPayService;
import com.cytatia.util.XMLParser;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/weChatPay")
public class WeChatPayController {
    @Resource
    WeChatPayService weChatPayService;

    @PostMapping("/weChatPayPost")
    public Map<String, Object> weChatPayPost(Integer memberId, OuterUserInfo outerUserInfo, TradeType tradeType, String openId, HttpServletRequest request) {
        // Spring binds memberId, tradeType and openId from request parameters, and fills
        // OuterUserInfo from parameters named userId and phoneNum. The client address passed on is
        // the one the servlet container sees.
        return weChatPayService.weChatPayPost(memberId, outerUserInfo, tradeType, request.getRemoteAddr(), openId);
    }

    /**
     * With no method given, this mapping accepts GET as well as POST, and the test polls it with
     * GET.
     */
    @RequestMapping("/findWeChatPayPostResult")
    public boolean findWeChatPayPostResult(String orderId, TradeType tradeType) {
        return weChatPayService.findWeChatPayPostResult(orderId, tradeType);
    }

    /**
     * 微信支付结果通知，应答 XML；验签不通过时应答 FAIL
     */
    @PostMapping(value = "/weChatPayResultCallback/", produces = "application/xml")
    public String weChatPayResultCallback(HttpServletRequest request, HttpServletResponse response) {
        Map<Object, Object> resultMap = weChatPayService.weChatPayResultCallback(request, response);
        // A null map from the service is answered as a failed signature check, with return_code
        // FAIL.
        return XMLParser.converterPayParams(resultMap != null ? resultMap : Map.of("return_code", "FAIL", "return_msg", "签名失败"));
    }
}
