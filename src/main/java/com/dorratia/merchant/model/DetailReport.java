/*
 * Serializable holder of seven public String fields; the counts and amounts named in the Javadoc
 * arrive as text.
 */
package com.dorratia.merchant.model;

import java.io.Serializable;

/**
 * 明细账
 *
 */
public class DetailReport implements Serializable {

    /**
     * The fixed serialVersionUID lets stored copies survive compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * id is a String, so callers must parse it before using it as a number.
     */
    public String id;
    /**
     * 车主
     */
    public String name;
    /**
     * 车牌号
     */
    public String carlicence;
    /**
     * 待收款
     */
    public String leftamt;
    /**
     * 收款次数
     */
    public String gatcount;
    /**
     * 付款次数
     */
    public String paycount;
    /**
     * 应收
     */
    public String amt;
}
