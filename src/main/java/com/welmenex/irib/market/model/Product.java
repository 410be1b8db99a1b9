/*
 * Base product parsed from JSON. parseJson fills id, name, category, thumbnail, occupation and
 * price, and formats the price with comma grouping. parseJsonLocalized calls parseJson and then
 * passes the formatted price through AppUtils.localizeDigits. Movie overrides parseJsonLocalized
 * and calls this version first.
 */
package com.welmenex.irib.market.model;

import android.content.Context;

import com.welmenex.irib.AppUtils;
import com.welmenex.mobiletv.Saramad.R;

import java.util.Locale;

import org.json.JSONObject;

public class Product {

    public int productId = 0;
    public String category = null;
    public String name = null;
    public String occupation = null;
    public String thumbnail = null;
    public String formattedPrice = null;
    public int price;
    /**
     * Holds a colour resource id, not a colour value.
     */
    public int placeholderColor = R.color.md_grey800;

    public Product() {
    }

    public Product(int productId) {
        this.productId = productId;
    }

    private static String formatNumber(int number) {
        // Locale.US fixes ASCII digits and comma grouping, so 1234567 becomes "1,234,567" before
        // any localization.
        return String.format(Locale.US, "%,d", number);
    }

    public void parseJsonLocalized(Context context, JSONObject json) {
        parseJson(json);
        formattedPrice = AppUtils.localizeDigits(context, formatNumber(price));
    }

    public final void parseJson(JSONObject json) {
        productId = json.optInt("id");
        name = json.optString("name");
        category = json.optString("category");
        thumbnail = json.optString("thumb");
        price = json.optInt("price");
        formattedPrice = formatNumber(price);
        occupation = json.optString("occupation");
    }

    public final boolean isFree() {
        // A missing price reads as 0, so the product counts as free.
        return price <= 0;
    }

}
