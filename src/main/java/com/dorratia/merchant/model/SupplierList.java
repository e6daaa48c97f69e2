package com.dorratia.merchant.model;

import java.io.Serializable;

/**
 * Serializable holder of seventeen public String fields plus one private int, order, which is the
 * only field with accessors.
 */
public class SupplierList implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized copies readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;
    public String id;
    public String suppliername;
    public String address;
    public String tlamt;
    public String leftamt;
    public String paidamt;
    public String freeamt;
    public String xpartsshopid;
    public String xpartsid;
    public String shopurl;
    public String promotionid;
    public String linkname;
    public String linkmobile;
    public String imgurl;
    public String status;
    public String billcount;
    public String ycbid;
    /**
     * order starts at 2 on every new instance until setOrder replaces it.
     */
    private int order = 2;

    public int getOrder() {
        return order;
    }

    /**
     * Accepts any int without a range check, including zero and negatives.
     */
    public void setOrder(int order) {
        this.order = order;
    }
}
