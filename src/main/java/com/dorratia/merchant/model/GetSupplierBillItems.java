package com.dorratia.merchant.model;

/**
 * 供应商对账单
 *
 */
public class GetSupplierBillItems {
    /**
     * Three capitalised String fields, Mode, Value and Key, with no behaviour.
     */
    public String Mode;
    public String Value;
    public String Key;
}
