package com.dorratia.merchant.model;

/**
 * Amt is a double but leftamt is a String, so the two need different handling.
 */
public class ReportDetail {
    public int Mid;
    public String FreeFlagID;
    public double Amt;
    public String leftamt;
    public int RefBillID;
}
