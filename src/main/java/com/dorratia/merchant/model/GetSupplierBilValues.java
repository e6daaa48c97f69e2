package com.dorratia.merchant.model;

/**
 * 供应商对账单列表
 *
 */
public class GetSupplierBilValues {
    /**
     * Eight String fields with no behaviour, all text.
     */
    public String id;
    /**
     * row$_index is a legal Java name, because identifiers may contain $ and _.
     */
    public String row$_index;
    public String tlamt;
    public String billtype;
    public String billname;
    public String createtime;
    public String docno;
    public String dates;
}
