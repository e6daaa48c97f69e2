/*
 * Holds seven public String fields, so id and rangtype are Strings here, while CarModel keeps them
 * as ints.
 */
package com.dorratia.merchant.model;

public class CarModel2 {
    public String mobile;
    public String ycbusername;
    public String modelname;
    public String rangtype;
    public String id;
    public String carlicence;
    public String carmodelid;

}
