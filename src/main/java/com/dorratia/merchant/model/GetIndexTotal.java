package com.dorratia.merchant.model;

/**
 * Eleven String fields, five with an "in" prefix and five with "out", for today, week, month, year
 * and left, plus unreadcount; all are parsed by the caller.
 */
public class GetIndexTotal {
    public String outtodayamt;
    public String unreadcount;
    public String outleftamt;
    public String outmonthamt;
    public String intodayamt;
    public String inyearamt;
    public String outyearamt;
    public String inweekamt;
    public String inleftamt;
    public String outweekamt;
    public String inmonthamt;
}
