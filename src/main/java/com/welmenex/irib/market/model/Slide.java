/*
 * Plain holder for one slide: image URL, click link and background colour, all shown by
 * SlidePagerAdapter.
 */
package com.welmenex.irib.market.model;

public final class Slide {

    public String imageUrl;
    public String link;
    public int backgroundColor = 0;

}
