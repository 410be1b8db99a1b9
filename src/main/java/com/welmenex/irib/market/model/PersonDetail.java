/*
 * Adds biography details to Person and derives a display age from the birthday's leading year. It
 * uses "-" whenever no age can be worked out.
 */
package com.welmenex.irib.market.model;

import android.content.Context;

import java.util.Calendar;

import org.json.JSONObject;

public final class PersonDetail extends Person {

    public String nationality;
    public String birthplace;
    public String biography;
    public String age;
    public boolean liked;
    String birthday;

    @Override
    public final void parseJson(Context context, JSONObject json) {
        // Runs first so the base fields are set before the detail fields.
        super.parseJson(context, json);
        birthday = json.optString("birthday");
        birthplace = json.optString("birthplace");
        nationality = json.optString("nationality");
        biography = json.optString("biography");
        liked = json.optBoolean("liked");

        // Age is worked out only for years starting with "19"; for example "1980-05-01" gives the
        // current year - 1980.
        if (birthday.startsWith("19") && birthday.length() >= 4) {
            // A non-numeric year such as "19ab" makes Integer.valueOf throw, which falls back to
            // "-".
            try {
                String year = birthday.substring(0, 4);
                // Only the year counts, so a birthday that comes later in the current year still
                // adds that full year.
                age = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - Integer.valueOf(year));
            } catch (Exception e) {
                e.printStackTrace();
                age = "-";
            }
        } else
            age = "-";
    }

}
