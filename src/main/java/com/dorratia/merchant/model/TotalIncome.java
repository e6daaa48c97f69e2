package com.dorratia.merchant.model;

import java.io.Serializable;

/**
 * Serializable holder of nine String fields; id and incount from GetTotalIncome are absent, and
 * membername replaces name.
 */
public class TotalIncome implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized copies readable.
     */
    private static final long serialVersionUID = 1L;
    public String memberid;
    public String leftamt;
    public String carlicence;
    public String membername;
    public String tlamt;
    public String paidamt;
    public String productamt;
    public String workingamt;
    public String freeamt;
}
