package com.dorratia.merchant.model;

/**
 * Five String fields, four of them shared by name with CarModel2.
 */
public class YanngCheMember {
	public String mobile;
    public String name;
    public String modelname;
    public String id;
    public String carlicence;
}
