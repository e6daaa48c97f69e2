package com.dorratia.merchant.model;

// 内部收入账必要参数
public class GetIncomeByKey {
    /**
     * Fifteen public String fields with no behaviour; tlamt, paidamt and freeamt need parsing and
     * a null check before arithmetic.
     */
    public String id;
    public String typeid;
    public String typename;
    public String paymentsid;
    public String paymentsname;
    public String custmername;
    public String carlicence;
    public String createtime;
    public String tlamt;
    public String paidamt;
    public String accntincomename;
    public String handlername;
    public String freeamt;
    /**
     * freeflagid is all lower case here, while GetLeftIncme and GetLeftPay name it FreeFlagID.
     */
    public String freeflagid;
    public String companyid;

}
