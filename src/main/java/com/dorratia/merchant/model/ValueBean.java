/*
 * One choice of a car parameter: an id and its value text, which the getter returns unchanged.
 */
package com.dorratia.merchant.model;

/**
 * 车辆参数的一个可选值（GetCarParameter 的 children）
 */
public class ValueBean {
    public String id;
    public String parametervalue;

    public String getParametervalue() {
        return parametervalue;
    }
}
