package com.welmenex.irib.market.model;

/**
 * Plain holder with no parsing of its own.
 */
public final class Invoice {

    public int id;
    public String name;
    public String time;
    public String text;
    public int rate;
    public int points;
    public String pointsText;

}
