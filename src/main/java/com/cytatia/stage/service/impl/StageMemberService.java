/*
 * Loads a member product by id from the member table.
 */
package com.cytatia.stage.service.impl;

import com.cytatia.pojo.Member;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class StageMemberService {
    @Resource
    JdbcTemplate jdbcTemplate;

    public Member getMemberById(Integer id) {
        // queryForObject throws EmptyResultDataAccessException when no row has this id, and
        // IncorrectResultSizeDataAccessException when several do.
        return jdbcTemplate.queryForObject("SELECT * FROM member WHERE id = ?", new BeanPropertyRowMapper<>(Member.class), id);
    }
}
