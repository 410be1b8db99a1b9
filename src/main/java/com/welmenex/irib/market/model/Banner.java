package com.welmenex.irib.market.model;

/**
 * A plain holder; sortOrder sets display order.
 */
public final class Banner {

    public String imageUrl;
    public int sortOrder;
    public String title;

}
