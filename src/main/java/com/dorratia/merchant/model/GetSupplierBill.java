package com.dorratia.merchant.model;

/**
 * Four capitalised String fields; Items and Pager are single Strings that are parsed separately.
 */
public class GetSupplierBill {
    public String State;
    public String Message;
    public String Items;
    public String Pager;
}
