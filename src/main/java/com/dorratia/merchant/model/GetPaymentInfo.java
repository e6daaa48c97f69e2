package com.dorratia.merchant.model;

/**
 * amt is a double, so the jiao and fen of a payment are kept.
 */
public class GetPaymentInfo {
    public int id;
    public int vendorid;
    public String suppliername;
    public double amt;
    public String dates;
    public String detaillist;
    public int handlerid;
    public String handlername;
    public String imgurl;
    public String createtime;
}
