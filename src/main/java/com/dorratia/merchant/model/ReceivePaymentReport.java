package com.dorratia.merchant.model;

/**
 * Two String fields, createtime and amt, both needing parsing before use.
 */
public class ReceivePaymentReport {
    public String createtime;
    public String amt;
}
