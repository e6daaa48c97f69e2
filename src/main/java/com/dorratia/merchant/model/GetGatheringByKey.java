package com.dorratia.merchant.model;

//收款明细必要参数
public class GetGatheringByKey {
    /**
     * Five public String fields, amt among them, with no methods.
     */
    public String createtime;

    public String name;
    public String amt;
    public String id;
    public String carlicence;
}
