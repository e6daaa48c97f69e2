package com.dorratia.merchant.model;

import java.io.Serializable;

/**
 * Every field starts non-null: strings are empty and ids are zero, so unset values read as
 * defaults. No serialVersionUID is declared, so any field change alters the computed one.
 */
public class CarModel implements Serializable
{
	public int id=0;				//记录标识
	public String carlicence="";	//车牌号
	public int companyid=0;			//所属企业
	public int memberid=0;			//所属客户
	public String modelname="";	//车型名称
	public int modelid=0;			//车型
	/**
	 * The default of 1 tags an unset car as merchant-owned.
	 */
	public int rangtype=1;			//标识类型 0-客户 1-商户 2-企业
	public String isdefaultcar="";		//是否默认车 0-否 1-是
	public String imageurl="";		//图片地址
	public String mileage="";		//公里数
	public String aboardtime="";	//上路时间
	public String carframe="";		//车架号
	public String carimgurl="";		//车图片地址
	public String engineno="";		//发动机号
	
	public String parameterid="";		//参数id
	public String parameter="";			//参数名称
	public String parametervalueid="";		//参数值id
	public String parametervalue="";		//参数值

}
