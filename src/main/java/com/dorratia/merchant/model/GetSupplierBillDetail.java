package com.dorratia.merchant.model;

/**
 * 供应商对账单
 *
 */
public class GetSupplierBillDetail {
    /**
     * Ten String fields; qty, price, amt and tlamt are text, so any arithmetic among them needs
     * parsing first.
     */
    public String id;
    public String prodcode;
    public String prodname;
    public String spec;
    public String qty;
    public String tlamt;
    public String amt;
    public String prodarea;
    public String fitcar;
    public String price;
}
