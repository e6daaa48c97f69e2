package com.dorratia.merchant.model;

/**
 * Holds one String field, name, with no behaviour.
 */
public class TestBean {

	public String name;
	
}
