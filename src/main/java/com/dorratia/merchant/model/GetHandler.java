package com.dorratia.merchant.model;

/**
 * Three String fields; delflag is text, so it is tested by string comparison.
 */
public class GetHandler {
    public String id;
    public String name;
    public String delflag;
}
