/*
 * Parses a person's id, names, photo URL, occupation and like count from JSON. PersonDetail
 * extends this parse.
 */
package com.welmenex.irib.market.model;

import android.content.Context;

import com.welmenex.irib.AppUtils;

import org.json.JSONObject;

public class Person {

    public int personId;
    public String nameFa;
    public String nameEn;
    public String photoUrl;
    int likes;
    public String formattedLikes;
    public String occupation;

    /**
     * Overridable so that PersonDetail can call it first and then add its own fields.
     */
    public void parseJson(Context context, JSONObject json) {
        personId = json.optInt("person_id");
        nameFa = json.optString("name_fa");
        nameEn = json.optString("name_en");
        photoUrl = json.optString("photo");
        likes = json.optInt("likes");
        // A missing "likes" gives 0, shown as "0" after digit localization; the raw number stays
        // in likes.
        formattedLikes = AppUtils.localizeDigits(context, String.valueOf(likes));
        occupation = json.optString("occupation");
    }
}
