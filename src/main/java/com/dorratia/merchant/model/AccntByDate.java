/*
 * Holds six public String fields and has no behaviour, so values stay unparsed text.
 */
package com.dorratia.merchant.model;

public class AccntByDate {
    public String id;
    public String name;
    public String paidamt;
    public String paymentsname;
    public String tlamt;
    public String createtime;
}
