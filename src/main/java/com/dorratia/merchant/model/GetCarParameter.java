package com.dorratia.merchant.model;

/**
 * Three int fields and two Strings; children is one String, not a list.
 */
public class GetCarParameter {
    public int parametertype;
    public int Parameterselecttype;
    public int id;
    public String children;
    public String parametername;
}
