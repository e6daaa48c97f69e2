package com.dorratia.merchant.model;

/**
 * Six String fields; the quantities are text and need integer parsing.
 */
public class MemberAccIncome {
    public String name;
    public String mobile;
    public String tlamt;
    public String paidamt;
    public String consumequantity;
    public String incomequantity;
}
