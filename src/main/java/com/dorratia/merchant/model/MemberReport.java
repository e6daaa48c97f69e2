package com.dorratia.merchant.model;

/**
 * Repeats AccntReport's four fields and adds four String fields; the two classes share no
 * inheritance.
 */
public class MemberReport {
    public String datename;
    public String datett;
    public String gatamt;
    public String payamt;
    public String paidamt;
    public String leftamt;
    public String freeamt;
    public String tlamt;
}
