package com.dorratia.merchant.model;

/**
 * 系统登录
 */
public class GetUserToken {
    /**
     * Holds one String field, token, which stays null until set.
     */
    public String token;
}
