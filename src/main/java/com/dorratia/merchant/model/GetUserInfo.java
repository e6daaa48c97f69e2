package com.dorratia.merchant.model;

/**
 * Flat holder of sixty-six public String fields with no methods; it repeats most of
 * GetQpSupplier's fields but is not Serializable, names its status field infostate instead of
 * state, and adds fields such as rangtype and merchantnumber.
 */
public class GetUserInfo {
    public String regfund;
    public String isdelete;
    public String companyname;
    public String email;
    public String city;
    public String consumepoint;
    public String microsignal;
    public String orderserviceuri;
    public String website;
    public String productdesc;
    public String ispass;
    public String micrologo;
    public String employeeqty;
    public String secondleveldomain;
    public String organizationcode;
    public String country;
    public String modifytime;
    public String reference;
    public String tradefund;
    public String ftype;
    public String aptitude;
    public String bankname;
    public String provide;
    /**
     * rangtype is a String here, while CarModel keeps rangtype as an int defaulting to 1, so
     * values passed between them need converting.
     */
    public String rangtype;
    public String isenabletake;
    public String fax;
    public String companyimageurl;
    public String provideid;
    public String cityid;
    public String datasourcetype;
    public String bankcount;
    public String customertypeid;
    public String serverpoint;
    public String companyid;
    public String isrecommend;
    public String countryid;
    public String companyabout;
    public String iscompan;
    public String modifier;
    public String managelicence;
    public String creator;
    public String beginworktime;
    public String endworktime;
    public String onlineurl;
    public String area;
    public String pricegrade;
    public String infostate;
    public String isshowsaas;
    public String tag;
    public String postcode;
    public String managepass;
    public String servicestel;
    public String address;
    public String builddate;
    public String createtime;
    public String companyman;
    public String telephone;
    public String areaid;
    public String ssokeyeurl;
    public String prestart;
    public String merchantnumber;
    /**
     * coordinate is one String, and any split into parts is left to the caller.
     */
    public String coordinate;

    /**
     * business, businessstart and businessend are plain Strings, so start and end need parsing
     * before they can be compared.
     */
    public String business;
    public String businessstart;
    public String businessend;
    public String ycbaptitude;
}
