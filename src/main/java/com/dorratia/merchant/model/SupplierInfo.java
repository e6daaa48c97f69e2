package com.dorratia.merchant.model;

/**
 * 供应商详细信息
 *
 */
public class SupplierInfo {
    /**
     * longitude and latitude are strings; parse them to double before any map use.
     */
    public String id;
    public String addressdtl;
    public String defaultimgurl;
    public String linkname;
    public String linkmobile;
    public String status;
    public String remark;
    public String suppliername;
    public String longitude;
    public String latitude;

}
