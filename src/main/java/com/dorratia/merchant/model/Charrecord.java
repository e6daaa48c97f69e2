package com.dorratia.merchant.model;

import java.io.Serializable;

/**
 * unreadcount is a string; parse it before comparing with zero or adding counts together.
 */
public class Charrecord implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;	//序号
	
	public String faceimgurl;	//头像图片链接

	public String uid;	//用户识别码
	
	public String name;	//用户名称
		
	public String billid;	//单据id
	
	public String type;	//聊天方式(本地/网络/在线)
		
	public String billtype;	//单据类型
	
	public String createtime;	//创建时间
	
	public String unreadcount;	//未读消息
 
}
