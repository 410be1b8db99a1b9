/*
 * Parses a category and, recursively, its nested subcategories from JSON into a tree of Category
 * objects. hasSubcategories tells whether a node has children.
 */
package com.welmenex.irib.market.model;

import android.content.Context;

import com.welmenex.irib.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category {

    public int categoryId;
    public String name = null;
    /**
     * Starts empty, so hasSubcategories is false until a "subcats" array has been parsed.
     */
    public List<Category> subcategories = new ArrayList<>();
    public String provider;
    public String count;

    public final void parseJson(Context context, JSONObject json) {
        categoryId = json.optInt("id");
        name = json.optString("name");
        provider = json.optString("provider");
        // count is kept as a string with its digits passed through AppUtils.localizeDigits. A
        // missing key gives an empty string.
        count = AppUtils.localizeDigits(context, json.optString("count"));

        final JSONArray subcats = json.optJSONArray("subcats");
        if (subcats != null) {
            final List<Category> subcategories = new ArrayList<>();
            for (int i = 0; i < subcats.length(); i++) {
                final Category subcategory = new Category();
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                final JSONObject subcatObj = subcats.optJSONObject(i);
                if (subcatObj != null) {
                    subcategory.parseJson(context, subcatObj);
                    subcategories.add(subcategory);
                }
            }
            // The list is swapped in only when "subcats" exists; otherwise the previous list
            // stays.
            this.subcategories = subcategories;
        }
    }

    public final boolean hasSubcategories() {
        return subcategories.size() > 0;
    }
}
