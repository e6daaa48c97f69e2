package com.dorratia.merchant.model;

/**
 * Six String fields; ids and amounts alike need parsing before use.
 */
public class MemberIncomeDetailReport {
    public String memberid;
    public String supplyid;
    public String tlamt;
    public String paidamt;
    public String freeamt;
    public String createtime;
}
