/*
 * Maps order states to the integer codes kept in Order.orderStatus: WAIT 1, SUCCESS 2, FAIL 3.
 */
package com.cytatia.enumeration;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 订单状态
 */
@Getter
@AllArgsConstructor
public enum OrderType {
    WAIT(1), SUCCESS(2), FAIL(3);

    private final int type;
}
