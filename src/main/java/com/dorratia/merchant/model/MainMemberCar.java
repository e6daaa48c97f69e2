package com.dorratia.merchant.model;

/**
 * Nine String fields; shares ids and payments fields with GetMemberCarLicence and adds membername,
 * carmodelname and numcarlicence.
 */
public class MainMemberCar {
    public String id;
    public String membername;
    public String carmodelname;
    public String carlicence;
    public String numcarlicence;
    public String paymentsname;
    public String paymentsid;
    public String carid;
	public String userid;
}
