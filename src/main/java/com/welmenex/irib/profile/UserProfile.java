/*
 * Holds one user's profile as filled by ProfileHelper.getProfile, with small checks for login
 * state, gender codes and credit formatting.
 */
package com.welmenex.irib.profile;

import java.util.Locale;

/**
 * Entity containing all user profile information.
 */
public final class UserProfile {
    public String id = "0";
    public String token;
    public String name;
    String email;
    String mobile;
    int level;
    int credit;
    String gender = "0";
    int birthyear;

    public boolean isLoggedIn() {
        return !id.equals("0");
    }

    public boolean isMale() {
        return gender.equals("1");
    }

    public boolean isFemale() {
        return gender.equals("2");
    }

    public String formatCredit() {
        // Locale.US grouping gives 1234567 as "1,234,567".
        return String.format(Locale.US, "%,d", credit);
    }
}
