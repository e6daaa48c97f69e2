package com.dorratia.merchant.model;

/**
 * Typed record with three int ids, a double amt and String fields, all public.
 */
public class GetGatheringInfo {
    public int id;
    public int customerid;
    public String customername;
    public double amt;
    /**
     * detaillist is one String, so any entries in it must be parsed by the caller.
     */
    public String detaillist;
    public int handlerid;
    public String handlername;
    public String imgurl;
    public String createtime;
    public String carlicence;
    public String dates;
}
