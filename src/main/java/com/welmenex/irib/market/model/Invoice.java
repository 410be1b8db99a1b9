package com.welmenex.irib.market.model;

/**
 * Plain invoice holder with no parsing of its own.
 */
public final class Invoice {

    public int orderId;
    public String title;
    public String reference;
    public String paymentMethod;
    public int amount;
    public int status;
    public String date;

}
