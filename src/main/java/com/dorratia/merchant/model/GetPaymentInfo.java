package com.dorratia.merchant.model;

/**
 * amt is an int, so any fractional part cannot be stored.
 */
public class GetPaymentInfo {
    public int id;
    public int vendorid;
    public String suppliername;
    public int amt;
    public String dates;
    public String detaillist;
    public int handlerid;
    public String handlername;
    public String imgurl;
    public String createtime;
}
