/*
 * Serializable holder of three public String fields: type, name and typeid.
 */
package com.dorratia.merchant.model;

import java.io.Serializable;

public class AccntMenu implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized copies readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;
    public String type;
    public String name;
    public String typeid;
}
