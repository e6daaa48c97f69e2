package com.dorratia.merchant.model;

/**
 * Amt is an int, so it holds whole units only, unlike the double Amt in Detaillist.
 */
public class GetIncomeInfoList {
    public String Name;
    public int Amt;
    public int Mid;
    public int ID;
}
