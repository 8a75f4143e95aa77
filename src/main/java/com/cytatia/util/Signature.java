/*
 * Builds and checks WeChat Pay MD5 signatures. The API key is picked by trade type: APP has its
 * own key, and NATIVE and JSAPI share the MP key.
 */
package com.cytatia.util;

import com.cytatia.enumeration.TradeType;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.dom4j.DocumentException;
import org.springframework.util.DigestUtils;

/**
 * 微信支付 MD5 签名
 */
public class Signature {

    /**
     * 除 sign 外非空参数按名排序，拼成 name=value&...&key=API密钥，MD5 后转大写
     */
    public static String getSign(Map<Object, Object> map, TradeType tradeType) {
        // Type 2 is APP, so a message signed for APP fails a NATIVE check, which the callback test
        // relies on.
        String key = tradeType.getType() == 2 ? "YOUR_APP_API_KEY" : "YOUR_MP_API_KEY";
        // TreeMap sorts by natural key order, so keys of mixed types throw ClassCastException, and
        // a null key throws as well.
        String params = new TreeMap<>(map).entrySet().stream()
                .filter(e -> !"sign".equals(e.getKey()) && e.getValue() != null && !e.getValue().toString().isEmpty())
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        return DigestUtils.md5DigestAsHex((params + "&key=" + key).getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    public static boolean checkIsSignValidFromResponseString(String xml, TradeType tradeType) throws DocumentException {
        Map<Object, Object> map = XMLParser.getMapFromXML(xml, "xml");
        // The received sign is left out of the recomputation. A missing sign gives false, and
        // unparsable XML throws DocumentException.
        return getSign(map, tradeType).equals(map.get("sign"));
    }
}
