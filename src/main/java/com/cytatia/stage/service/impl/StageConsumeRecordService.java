/*
 * Records a successful payment by first updating the order by trade number. It then adds a
 * consume_record row with the order's user, goods and price.
 */
package com.cytatia.stage.service.impl;

import com.cytatia.pojo.Order;
import com.cytatia.service.impl.OrderService;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class StageConsumeRecordService {
    @Resource
    JdbcTemplate jdbcTemplate;
    @Resource
    OrderService orderService;

    /**
     * 支付成功：更新订单并写消费记录
     * @return 写入的行数，订单未能更新时为 -1
     */
    public Integer paySuccessDataHandle(Order order) {
        // When no order row matched, no consume record is written and -1 is returned.
        if (orderService.saveOrUpdateOrder(order, "UPDATE") < 1) {
            return -1;
        }
        // The 1 counts the updated order, so one matched order plus one inserted record returns 2.
        return 1 + jdbcTemplate.update("INSERT INTO consume_record (user_id, trade_no, goods_name, price, create_time) VALUES (?, ?, ?, ?, ?)",
                order.getUserId(), order.getTradeNo(), order.getGoodsName(), order.getPrice(), new Date());
    }
}
