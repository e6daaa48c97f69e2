package com.dorratia.merchant.model;

import java.io.Serializable;

/**
 * Serializable holder of seven String fields, in which statusflag and backreason are plain text.
 */
public class PaiPaiHistory implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized copies readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    public String id;    //湃招主键id

    public String companyid; //服务网点id

    public String createtime;

    public String dates;     //开始时间

    public String address;        //服务网点地址

    public String statusflag;        //湃招状态

    public String backreason;    //湃招拒绝原因


}
