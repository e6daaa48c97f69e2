/*
 * Has the same String fields as GetPromotion, less name, and has no behaviour.
 */
package com.dorratia.merchant.model;

/**
 * 车行推荐
 *
 */
public class GetPromotionInfo {
    public String companyid;
    public String id;
    public String statusflag;
    public String content;
    public String createtime;
    public String title;
    public String url;
}
