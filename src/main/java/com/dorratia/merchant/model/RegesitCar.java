package com.dorratia.merchant.model;

/**
 * Three int fields and four Strings; children is one String, not a list of RegesitCar.
 */
public class RegesitCar{

    public int parnetid;
    public int tempaleid;
    public String imgurl;
    public int id;
    public String name;
    public String code;
    public String children;


}
