/*
 * Serializable holder of fifteen public String fields, URLs and ids included, with no behaviour.
 */
package com.dorratia.merchant.model;

import java.io.Serializable;

/**
 * 配送订单信息
 */
public class GetSendOrder implements Serializable{

	/**
	 * A fixed serialVersionUID keeps earlier serialized copies readable after compatible changes.
	 */
	private static final long serialVersionUID = 1L;
	
	public String ycbuserid;			//操作人ID
	
	public String ycbusername;			//操作人账号
	
	public String questiontype;			//问题类型
	
	public String modelname;			//车型名称
	
	public String id;					//订单ID
	
	public String companyname;			//汽修厂商名
	
	public String createtime;			//发送订单时间
	
	public String updatetime;			//拒绝时间

	public String uid;					//汽修厂识别码

	public String billid;
	//配送单ID

	public String faceimgurl;

	public String msgex;

	public String address;

	public String voiceurl;

	public String imgurl;

	/**
	 * Explicit no-arg constructor: every field starts null, and a no-arg constructor stays
	 * available if other constructors are added.
	 */
	public GetSendOrder(){

	}

}
