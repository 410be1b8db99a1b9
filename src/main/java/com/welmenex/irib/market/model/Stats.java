package com.welmenex.irib.market.model;

/**
 * Plain holder for a subscription option.
 */
public final class Stats {

    public String price;
    public int min;
    public int max;
    public int months;
    public int total;

}
