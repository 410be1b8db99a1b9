package com.welmenex.irib.market.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A new purchase starts with background colour 0, no title and an empty item list.
 */
public final class Purchase {

    public int titleColor;
    public int backgroundColor;
    public String link;
    public String imageUrl;
    public String id;
    public List<Product> items;
    public String title;

    public Purchase(String id) {
        title = null;
        backgroundColor = 0;
        this.id = id;
        items = new ArrayList<>();
    }
}
