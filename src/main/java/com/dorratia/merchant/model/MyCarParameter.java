package com.dorratia.merchant.model;

/**
 * Holds one String field, id, with no behaviour.
 */
public class MyCarParameter{

    public String id;

}
