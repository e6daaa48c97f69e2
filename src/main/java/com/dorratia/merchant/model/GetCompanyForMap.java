package com.dorratia.merchant.model;

import java.io.Serializable;

/**
 * Serializable holder of twelve String fields, in which longitude, latitude and distance are text.
 */
public class GetCompanyForMap implements Serializable {

    /**
     * Fixed serialVersionUID keeps stored copies readable across compatible changes.
     */
    private static final long serialVersionUID = 1L;

    public String companyid;
    public String address;
    public String distance;
    public String timestart;
    public String timeend;
    public String prestart;
    public String suppliername;
    public String supplierid;
    /**
     * Map or distance use must parse longitude and latitude and handle null or malformed text.
     */
    public String longitude;
    public String latitude;
    public String linkmobile;
    public String linkname;
}
