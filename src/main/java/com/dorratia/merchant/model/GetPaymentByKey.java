package com.dorratia.merchant.model;

/**
 * Five String fields; amt and createtime need parsing before use.
 */
public class GetPaymentByKey{
    public String vendorid;
    public String suppliername;
    public String amt;
    public String createtime;
    public String id;
}
