/*
 * Holds one row of the member table, filled by StageMemberService through BeanPropertyRowMapper.
 */
package com.cytatia.pojo;

import lombok.Data;

/**
 * 会员产品，price 单位为元
 */
@Data
public class Member {
    private Integer id;
    private String memberName;
    private Integer price;
}
