/*
 * Holds one row of the orders table, mapped by BeanPropertyRowMapper in OrderService. Columns such
 * as trade_no match the camel-case fields.
 */
package com.cytatia.pojo;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 订单，price 单位为分
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Order {
    private Integer id;
    private String tradeNo;
    private String goodsName;
    private Integer goodsNum;
    /**
     * Holds the OrderType codes 1 waiting, 2 paid and 3 failed, as the tests check.
     */
    private Integer orderStatus;
    private Integer userId;
    private String goodsId;
    private String transactionId;
    private Integer payWay;
    private Date createTime;
    private Date succeedTime;
    private Integer successReturn;
    private Integer price;
    private Integer tradeType;
}
