package com.dorratia.merchant.model;

/**
 * Eleven String fields; close to TotalIncome, but not Serializable, with id and incount added and
 * name in place of membername.
 */
public class GetTotalIncome {
    public String id;
    public String memberid;
    public String incount;
    public String leftamt;
    public String carlicence;
    public String name;
    public String tlamt;
    public String paidamt;
    public String productamt;
    public String workingamt;
    public String freeamt;
}
