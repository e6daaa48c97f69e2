/*
 * Serializable holder of fifty-five public String fields with no methods, so every value,
 * including ids, flags, times and coordinate, stays text until a caller parses it.
 */
package com.dorratia.merchant.model;

import java.io.Serializable;

//客户详情
public class GetQpSupplier implements Serializable {

    /**
     * With no serialVersionUID declared, the JVM derives one from the class shape, so adding or
     * removing a field changes it and earlier serialized copies stop reading back.
     */
    public String regfund;
    public String address;
    public String website;
    public String email;
    public String productdesc;
    public String city;
    public String coordinate;
    public String employeeqty;
    public String companyname;
    public String secondleveldomain;
    public String organizationcode;
    public String country;
    public String modifytime;
    public String reference;
    public String ispass;
    public String tradefund;
    public String ftype;
    public String aptitude;
    public String bankname;
    public String provide;
    public String isenabletake;
    public String fax;
    public String companyimageurl;
    public String provideid;
    public String cityid;
    public String datasourcetype;
    public String bankcount;
    public String customertypeid;
    public String orderserviceuri;
    public String companyid;
    public String validateftype;
    public String countryid;
    public String companyabout;
    public String rn_autoid;
    public String iscompan;
    public String modifier;
    public String managelicence;
    public String creator;
    /**
     * beginworktime and endworktime are Strings, and their string order matches time order only
     * when every value uses one zero-padded format.
     */
    public String beginworktime;
    public String endworktime;
    public String onlineurl;
    public String area;
    public String pricegrade;
    public String state;
    public String isshowsaas;
    public String tag;
    public String postcode;
    public String managepass;
    public String servicestel;
    public String builddate;
    public String createtime;
    public String companyman;
    public String telephone;
    public String areaid;
    public String ssokeyeurl;
}
