package com.dorratia.merchant.model;

import java.io.Serializable;

//客户车辆列表
public class Membercar implements Serializable {
    /**
     * Serializable with no declared serialVersionUID, so any field change alters the derived one
     * and breaks earlier serialized copies.
     */
    public String carmodelname;
    /**
     * Only id is an int; carmodelid and isdefault stay Strings that need parsing or text
     * comparison.
     */
    public int id;
    public String carlicence;
    public String carmodelid;
    public String aboardtime;
    public String mileage;
    public String isdefault;
    public String carframe;
    public String defaultimgurl;
}
