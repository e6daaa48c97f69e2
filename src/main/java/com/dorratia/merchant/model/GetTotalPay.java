package com.dorratia.merchant.model;

/**
 * 付款明细账
 *
 */
public class GetTotalPay {
    /**
     * Seven String fields, close to TotalPayReport but with paycount and without linkname and
     * freeamt.
     */
    public String suppliername;
    public String leftamt;
    public String paidamt;
    public String paycount;
    public String supplyid;
    public String productamt;
    public String tlamt;


}
