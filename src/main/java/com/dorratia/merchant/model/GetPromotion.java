/*
 * Eight String fields with no behaviour; url and content are not parsed or checked here.
 */
package com.dorratia.merchant.model;

/**
 * 车行推荐
 *
 */
public class GetPromotion {
    public String companyid;
    public String content;
    public String id;
    public String statusflag;
    public String createtime;
    public String title;
    public String url;
    public String name;
}
