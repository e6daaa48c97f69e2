package com.dorratia.merchant.model;

/**
 * Mixes int ids, String flags and double amounts in capitalised fields; an unset int or double
 * reads 0, and an unset String reads null.
 */
public class Detaillist {
    public int ID;
    public int Mid;
    public String Name;
    public String EditFlag;
    public double LeftAmtAgo;
    public int RefBillID;
    public String FreeFlagID;
    public double RefBillAmt;
    public double RefBillFreeAmt;
    public double Amt;
    public double RefBillLeftAmt;
}
