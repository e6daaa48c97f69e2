package com.dorratia.merchant.model;

/**
 * Five String fields; children is one String, not a nested list.
 */
public class TestCarBean {
    public String id;
    public String parentid;
    public String partname;
    public String code;
    public String children;
}
