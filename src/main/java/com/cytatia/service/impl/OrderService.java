/*
 * Reads and writes the orders table through JdbcTemplate. One method either inserts a new order or
 * updates its payment outcome by trade number; the other looks an order up by that number.
 */
package com.cytatia.service.impl;

import com.cytatia.pojo.Order;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class OrderService {
    @Resource
    JdbcTemplate jdbcTemplate;

    /**
     * @param type SAVE 新增订单，UPDATE 按订单号更新
     * @return 写入的行数
     */
    public int saveOrUpdateOrder(Order order, String type) {
        // Any other type, null included, takes the UPDATE branch.
        if ("SAVE".equals(type)) {
            return jdbcTemplate.update("INSERT INTO orders (trade_no, goods_name, goods_num, order_status, user_id, goods_id, pay_way, create_time, price, trade_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    order.getTradeNo(), order.getGoodsName(), order.getGoodsNum(), order.getOrderStatus(), order.getUserId(), order.getGoodsId(), order.getPayWay(), order.getCreateTime(), order.getPrice(), order.getTradeType());
        }
        // Changes only status, transaction id, success time and success flag. An unknown trade
        // number updates 0 rows, which StageConsumeRecordService treats as failure.
        return jdbcTemplate.update("UPDATE orders SET order_status = ?, transaction_id = ?, succeed_time = ?, success_return = ? WHERE trade_no = ?",
                order.getOrderStatus(), order.getTransactionId(), order.getSucceedTime(), order.getSuccessReturn(), order.getTradeNo());
    }

    public Order getOrderByTradeNo(String tradeNo) {
        List<Order> orders = jdbcTemplate.query("SELECT * FROM orders WHERE trade_no = ?", new BeanPropertyRowMapper<>(Order.class), tradeNo);
        // Gives null when nothing matches and the first row when trade_no repeats, where
        // queryForObject would throw in both cases.
        return orders.isEmpty() ? null : orders.get(0);
    }
}
