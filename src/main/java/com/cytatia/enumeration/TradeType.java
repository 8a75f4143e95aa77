/*
 * Lists the trade types. getDescription gives the constant's name, and Signature picks the APP key
 * when type is 2.
 */
package com.cytatia.enumeration;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 微信支付类型，description 为微信的 trade_type
 */
@Getter
@AllArgsConstructor
public enum TradeType {
    NATIVE(1), APP(2), JSAPI(3);

    private final int type;

    public String getDescription() {
        return name();
    }
}
