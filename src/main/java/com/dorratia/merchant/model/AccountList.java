package com.dorratia.merchant.model;

/**
 * Pairs a String Name with a double Amt, so decimal sums can carry binary rounding error.
 */
public class AccountList {
    public String Name;
    public double Amt;
}
