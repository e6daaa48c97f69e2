package com.dorratia.merchant.model;

/**
 * Holds four String fields, gatamt and payamt included, which callers must parse before
 * arithmetic.
 */
public class AccntReport {
    public String datename;
    public String datett;
    public String gatamt;
    public String payamt;
}
