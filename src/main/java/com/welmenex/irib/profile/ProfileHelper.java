/*
 * Keeps the signed-in user's profile in the private "user" shared preferences file and gives the
 * rest of the profile code one place to read, write and clear it. saveProfile writes fields from a
 * server JSON reply, getProfile and the small getters read them back with fallbacks, and logout
 * empties the file. The stored id serves as the login flag: "0", which is also the fallback when
 * no id is stored, means signed out. startProfileActivity opens ProfileActivity on the page, and
 * with the message, chosen by a LoginReason code.
 */
package com.welmenex.irib.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welmenex.mobiletv.Saramad.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper methods for ProfileActivity
 */
public final class ProfileHelper {

    /**
     * Builds a fresh UserProfile from stored values, and each missing key falls back to a default,
     * such as id "0", an empty token, the title_profile string as name and 1370 as birth year.
     */
    public static UserProfile getProfile(Context context) {
        UserProfile profile = new UserProfile();
        SharedPreferences profPref =
                context.getSharedPreferences("user", Context.MODE_PRIVATE);
        profile.id = profPref.getString("id", "0");
        profile.token = profPref.getString("token", "");
        profile.name = profPref.getString("name", context.getString(R.string.title_profile));
        profile.email = profPref.getString("email", "");
        profile.mobile = profPref.getString("mobile", "");
        profile.level = profPref.getInt("level", 0);
        profile.credit = profPref.getInt("credit", 0);
        profile.gender = profPref.getString("gender", "0");
        profile.birthyear = profPref.getInt("birthyear", 1370);
        return profile;
    }

    /** Adds the necessary parameters for authorized requests to a request parameters map. */
    public static Map<String, String> addAuthParams(Context context, Map<String, String> parameters) {
        // A null map is replaced by a new one, so callers can pass null and use the returned map;
        // a non-null map is changed in place and returned.
        if (parameters == null) {
            parameters = new HashMap<>();
        }

        SharedPreferences profile = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // A missing token or id is sent as "0".
        parameters.put("token", profile.getString("token", "0"));
        parameters.put("user", profile.getString("id", "0"));
        return parameters;
    }

    /** Launches the profile activity based on given reason variable. */
    public static void startProfileActivity(Activity activity, int reason, int requestCode) {
        final Intent intent = new Intent(activity, ProfileActivity.class);
        // Login is the default page. Only PROFILE switches to the profile page, and a reason with
        // no case here, such as OTHER, opens the login page with no reason message.
        ProfilePage pageType = ProfilePage.PAGE_LOGIN;

        switch (reason) {
            case LoginReason.GENERIC:
                break;
            case LoginReason.PROFILE:
                pageType = ProfilePage.PAGE_PROFILE;
                break;
            case LoginReason.BUY_PRODUCT:
                intent.putExtra("loginReasonResId", R.string.profile_login_reason_buy_product);
                break;
            case LoginReason.REVIEW:
                intent.putExtra("loginReasonResId", R.string.profile_login_reason_review);
                break;
            case LoginReason.LIKE_PERSON:
                intent.putExtra("loginReasonResId", R.string.profile_login_reason_like_person);
                break;
            case LoginReason.FAV_PRODUCT:
                intent.putExtra("loginReasonResId", R.string.profile_login_reason_fav_product);
                break;
        }
        intent.putExtra("initialProfilePage", pageType);
        // A request code of 0 means no result is wanted; any other value comes back to the
        // caller's onActivityResult.
        if (requestCode == 0) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public enum ProfilePage {
        PAGE_LOGIN,
        PAGE_REGISTER,
        PAGE_PROFILE,
        PAGE_FORGETPASS,
        PAGE_EDIT,
    }

    public static final class LoginReason {
        public static final int GENERIC = 1;
        public static final int PROFILE = 2;
        public static final int OTHER = 3;
        public static final int BUY_PRODUCT = 4;
        public static final int REVIEW = 5;
        public static final int LIKE_PERSON = 6;
        public static final int FAV_PRODUCT = 7;

        private static final int[] ALL_REASONS = {
                GENERIC, PROFILE, OTHER,
                BUY_PRODUCT, REVIEW, LIKE_PERSON,
                FAV_PRODUCT
        };

        /** Returns all reason codes in an array. */
        public static int[] getAll()
        {
            // Returns a copy so callers cannot change the shared array.
            return ALL_REASONS.clone();
        }

        protected LoginReason() {}
    }

    /**
     * The editor is applied only at the end, so if the reply has no "user" object, getJSONObject
     * throws JSONException and nothing is saved. The token is replaced only when the reply carries
     * one. Absent user fields are stored as empty strings or 0.
     */
    static void saveProfile(Context context, JSONObject profData) throws JSONException {
        SharedPreferences.Editor profileEditor = context.getSharedPreferences(
                "user", Context.MODE_PRIVATE).edit();
        JSONObject user;

        if (profData.has("token")) {
            profileEditor.putString("token", profData.optString("token"));
        }
        user = profData.getJSONObject("user");

        profileEditor.putString("id", user.optString("id"));
        profileEditor.putString("name", user.optString("name"));
        profileEditor.putInt("level", user.optInt("level"));
        profileEditor.putInt("credit", user.optInt("credit"));
        profileEditor.putString("email", user.optString("email"));
        profileEditor.putString("mobile", user.optString("mobile"));
        profileEditor.putString("gender", user.optString("gender"));
        profileEditor.putInt("birthyear", user.optInt("birthyear"));
        profileEditor.apply();
    }

    public static boolean isLoggedIn(Context context) {
        // Compares against the same "0" fallback that getUserId uses, so an empty or cleared
        // preferences file reads as signed out.
        return !getUserId(context).equals("0");
    }

    public static String getUserId(Context context) {
        SharedPreferences profile = context.getSharedPreferences(
                "user", Context.MODE_PRIVATE);
        return profile.getString("id", "0");
    }

    public static boolean hasHighLevel(Context context) {
        SharedPreferences profile = context.getSharedPreferences(
                "user", Context.MODE_PRIVATE);
        // Levels of 10 and up count: 9 gives false and 10 gives true, and a missing level reads as
        // 0.
        return (profile.getInt("level", 0) >= 10);
    }

    public static void logout(Context context) {
        SharedPreferences profile = context.getSharedPreferences(
                "user", Context.MODE_PRIVATE);
        // Removes every key in the file, token included, so later reads fall back to their
        // defaults and isLoggedIn returns false.
        profile.edit().clear().apply();
    }

}
