package com.dorratia.merchant.model;

/**
 * Typed record in which four ids are ints, tlamt and paiamt are doubles, and the rest are Strings.
 */
public class GetIncomeInfo {
    public int id;
    public int memberid;
    public double tlamt;
    public String typeid;
    public String typename;
    public double paiamt;
    public String paymentsname;
    public int paymentsid;
    /**
     * productlist and workinglist are single Strings, so their contents are parsed by the caller.
     */
    public String productlist;
    public String workinglist;
    public String remarks;
    public String imgurl;
    public int handlerid;
    public String handlername;
    public String createtime;
    public String membername;
}
