/*
 * Seven String fields; paynum, paycash and paycredit are text too, so summing them needs integer
 * parsing and null handling.
 */
package com.dorratia.merchant.model;

/**
 * 供应商明细账统计
 *
 */
public class GetSupplierAccPay {
    public String suppliername;
    public String linkmobile;
    /**
     * 已付款
     */
    public String paidamt;
    /**
     * 应付款
     */
    public String tlamt;
    /**
     *付款次数
     */
    public String paynum;
    /**
     *现金方式付款次数
     */
    public String paycash;
    /**
     *挂账方式付款次数
     */
    public String paycredit;

}
