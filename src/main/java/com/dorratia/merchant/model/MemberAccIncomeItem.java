package com.dorratia.merchant.model;

/**
 * Six String fields with no behaviour; imgurl and acctype are unchecked text.
 */
public class MemberAccIncomeItem {
    public String accntname;
    public String typename;
    public String imgurl;
    public String acctype;
    public String tlamt;
    public String createtime;
}
