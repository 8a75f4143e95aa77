/*
 * Holds the caller identity that Spring binds from the userId and phoneNum request parameters.
 */
package com.cytatia.pojo;

import lombok.Data;

@Data
public class OuterUserInfo {
    private Long userId;
    private Long phoneNum;
}
