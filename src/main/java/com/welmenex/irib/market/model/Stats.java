package com.welmenex.irib.market.model;

/**
 * Plain holder for a labelled statistic range.
 */
public final class Stats {

    public String label;
    public int min;
    public int max;
    public int count;
    public int total;

}
