/*
 * Parses a rating summary: the sum, the average and one count for each entry in the "counts"
 * array.
 */
package com.welmenex.irib.market.model;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Rating {

    public float average = 0.0f;
    public int sum;
    int[] counts = new int[5];

    public final void parseJson(JSONObject json) {
        sum = json.optInt("sum");
        // A missing or non-numeric "avg" makes Float.valueOf throw NumberFormatException out of
        // parseJson, after sum has already been set.
        average = Float.valueOf(json.optString("avg"));

        final JSONArray countsArray = json.optJSONArray("counts");
        if (countsArray != null) {
            // Sized to the JSON array, replacing the default of five zeros.
            counts = new int[countsArray.length()];
            for (int i = 0; i < countsArray.length(); i++) {
                counts[i] = countsArray.optInt(i);
            }
        }
    }
}
