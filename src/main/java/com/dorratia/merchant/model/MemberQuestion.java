package com.dorratia.merchant.model;

/**
 * Two String fields, id and content, with no behaviour.
 */
public class MemberQuestion {
	
	public String id;
	public String content;

}
