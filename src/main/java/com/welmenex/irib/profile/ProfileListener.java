package com.welmenex.irib.profile;

import com.welmenex.irib.profile.ProfileHelper.ProfilePage;

/**
 * اینترفیس صفحه پروفایل کاربر برای نمایش صفحاتی مثل ورود، پروفایل و یا بازیابی گذرواژه مورد استفاده قرار می گیرد.
 *
 * @see ProfileActivity
 * @see ProfileFragment
 */
interface ProfileListener {
    /**
     * Implemented by ProfileActivity. The request and page methods below are what the profile
     * fragments call.
     */
    void login(String username, String password);

    void register(String email, String password, String name, String mobile,
                  int birthyear, boolean male);

    void requestPasswordReset(String email, String captcha, int captchaKey);

    void openRegister();

    void openForgetPass();

    void openProfile();

    void openEdit();

    void updateProfile(String name, int birthYear, boolean male);

    /**
     * The page is recorded as current, but the login form is what gets shown.
     */
    void openPage(ProfilePage page);

    void logout();
}
