package com.dorratia.merchant.model;

/**
 * Five public String fields, flags and ids included, with no methods or checks.
 */
public class GetAccType {
    public String flagid;
    public String id;
    public String name;
    public String systemflag;
    public String typeid;
}
