package com.dorratia.merchant.model;

/**
 * Seven String fields with no behaviour, ids such as carid and userid included.
 */
public class GetMemberCarLicence {
    public String id;
    public String name;
    public String paymentsname;
    public String carid;
    public String carlicence;
    public String paymentsid;
    public String userid;
}
