package com.dorratia.merchant.model;

//付款账必要参数
public class GetAccPayByKey {
    /**
     * Holds eleven public String fields, amounts, ids and names alike, and checks nothing, so any
     * value not set stays null.
     */
    public String createtime;
    public String tlamt;
    public String freeamt;
    public String suppliername;
    public String companyid;
    public String paidamt;
    public String id;
    public String paymentsid;
    public String typename;
    public String paymentsname;
    public String products;
}
