package com.dorratia.merchant.model;

/**
 * Nine String fields with no behaviour, so comparing createtime or flags needs parsing first.
 */
public class GetActionLog {
    public String type;
    public String typename;
    public String id;
    public String createtime;
    public String statusflag;
    public String createrid;
    public String actionkey;
    public String companyid;
    public String actionname;
}
