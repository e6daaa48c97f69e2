package com.dorratia.merchant.model;

/**
 * Eight String fields; it adds linkname and freeamt and lacks the paycount in GetTotalPay.
 */
public class TotalPayReport {
    public String suppliername;
    public String supplyid;
    public String tlamt;
    public String linkname;
    public String leftamt;
    public String paidamt;
    public String freeamt;
    public String productamt;
}
