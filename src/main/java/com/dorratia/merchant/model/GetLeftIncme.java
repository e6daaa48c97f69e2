package com.dorratia.merchant.model;

//待收账款
public class GetLeftIncme {
    /**
     * Sixteen public String fields with no behaviour, and their values stay null until set.
     */
    public String id;
    public String createtime;
    public String companyid;
    public String typeid;
    public String paymentsid;
    public String paymentsname;
    public String accntincomename;
    public String handlername;
    public String carlicence;
    public String custmername;
    public String tlamt;
    public String leftamt;
    public String paidamt;
    public String freeamt;
    /**
     * FreeFlagID is capitalised, unlike freeflagid in GetIncomeByKey, so the two names are not
     * interchangeable.
     */
    public String FreeFlagID;
    /**
     * isReceivetlamt is a String, not a boolean, so it is tested by text comparison.
     */
    public String isReceivetlamt;
}
