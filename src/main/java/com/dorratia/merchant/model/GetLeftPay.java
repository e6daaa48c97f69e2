package com.dorratia.merchant.model;

/**
 * Thirteen public String fields with no behaviour, and their values stay null until set.
 */
public class GetLeftPay {
    public String id;
    public String createtime;
    public String paymentsid;
    public String paymentsname;
    public String products;
    public String tlamt;
    public String leftamt;
    public String suppliername;
    public String paidamt;
    public String companyid;
    public String freeamt;
    public String FreeFlagID;
    /**
     * isPaytlamt is a String, not a boolean, so it is checked by text comparison.
     */
    public String isPaytlamt;
}
