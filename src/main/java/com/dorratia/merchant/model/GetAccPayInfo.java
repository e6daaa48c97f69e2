package com.dorratia.merchant.model;

/**
 * Typed record in which id, supplyid, paymentsid and handlerid are ints, tlamt and paidamt are
 * doubles, and the rest are Strings.
 */
public class GetAccPayInfo {
	public int id;
    public int supplyid;
    public String supplyname;
    public double tlamt;
    public double paidamt;
    public int paymentsid;
    public String createtime;
    public String remarks;
    public int handlerid;
    public String handlername;
    public String imgurl;
    /**
     * productlist is one String, so any structure inside it is left for the caller to parse.
     */
    public String productlist;
    public String refbillcode;
    public String paymentsname;
    /**
     * typeid stays a String although the other ids here are ints.
     */
    public String typeid;
    public String typename;
}
