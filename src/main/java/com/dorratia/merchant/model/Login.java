/*
 * The saved user record, read from preferences by several screens; BaseActivity's token refresh
 * updates token and loginTime and sends password as ePassword.
 */
package com.dorratia.merchant.model;

/**
 * 登录返回的用户信息（登录后保存，到处读取）；password 与 loginTime 由客户端填写
 */
public class Login {
    public String id;
    public String uid;
    public String token;
    public String companyid;
    public String xpartsid;
    public String name;
    public String mobile;
    public String faceimgurl;
    public String rangtype;
    public String password;
    public long loginTime;

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }
}
