/*
 * Plain data holder with an integer id, a title and a count kept as a string.
 */
package com.welmenex.irib.market.model;

/**
 * A plain holder.
 */
public final class Banner {

    public String count;
    public int id;
    public String title;

}
