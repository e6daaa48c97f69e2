package com.dorratia.merchant.model;

import java.io.Serializable;

/**
 * Serializable holder of twenty-two public String fields with no methods, so ids, counts and flags
 * all stay text.
 */
public class Member implements Serializable{

	/**
	 * A fixed serialVersionUID keeps earlier serialized copies readable after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	public String address;	//客户地址 
	
	public String carlicence;	//车牌号
	
	public String carmodelname;	//车型名称

	public String companyid;	//所属企业id
	
	public String createtime;	//创建时间
	
	public String id;	//服务网点id
	
	public String idnumber;
	
	public String mobile;	//客户手机
	
	public String name;	//客户姓名
	
	public String numcarlicence;	//车牌号(去除省市)

	public String remark;	//菜鸟扫二维码地址

	public String uid;

	public String defaultcarid;

	/**
	 * isopen is a String, not a boolean, so it is tested by text comparison.
	 */
	public String isopen;

	public String paymentsname;

	public String faceimgurl;

	public String carid;

	/**
	 * unreadcount is text, so it is parsed, with a null check, before use as a number.
	 */
	public String unreadcount;

	public String userid;

	public String paymentsid;
	
	public String pyname;
	
	/**
	 * sortLetters is the one camelCase name here; like pyname, it is a plain String that nothing
	 * in this class fills or derives.
	 */
	public String sortLetters;
	
}
