package com.welmenex.irib.profile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.PurchaseLauncher;
import com.welmenex.irib.network.NetworkTask;
import com.welmenex.irib.network.ProfileTask;
import com.welmenex.irib.profile.ProfileHelper.ProfilePage;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * اکتیویتی پروفایل کاربر که صفحه‌های ورود، ثبت نام، پروفایل، بازیابی گذرواژه و ویرایش پروفایل را نمایش می‌دهد.
 * صفحه اولیه از وضعیت ذخیره شده، مقادیر extras یا آدرس intent در متد {@link #onCreate(Bundle)} انتخاب می‌شود.
 * </pre>
 *
 * @see ProfileHelper
 * @see ProfileTask
 */
public class ProfileActivity extends BetterActivity implements
        ProfileTask.ProfileTaskListener, ProfileListener {

    /**
     * Set from an intent address with path /addcredit and cleared the first time openProfile
     * passes it on, so only the first profile fragment gets the add-credit flag.
     */
    private boolean addCreditOnStart;
    /**
     * Read from the launch extras and handed to every login fragment; 0 means no reason text is
     * shown.
     */
    private int loginReasonResId;
    /**
     * The page recorded in switchFragment and saved in onSaveInstanceState. After a login,
     * onSuccess opens the profile only when this is PAGE_PROFILE and otherwise finishes with
     * result 1.
     */
    ProfilePage page;
    /**
     * Fragment tags, indexed by ProfilePage ordinal, so the order must match the enum order:
     * login, register, profile, forgetPass, edit.
     */
    private static final String[] pageNames = {"login", "register",
            "profile", "forgetPass", "edit"};

    /**
     * نمایش فرگمنت یک صفحه در {@code R.id.container}؛ همان صفحه به عنوان صفحه جاری ثبت می‌شود.
     *
     * @param page
     *            صفحه‌ای که نمایش داده می‌شود
     * @param fragment
     *            فرگمنت صفحه، اگر فرگمنتی با برچسب این صفحه وجود نداشته باشد
     * @param title
     *            عنوان اکتیویتی
     * @param inAnimation
     *            انیمیشن ورود فرگمنت
     * @param outAnimation
     *            انیمیشن خروج فرگمنت
     *
     * @see #switchFragment(ProfilePage, ProfilePage, BaseProfileFragment,
     *      String, int, int)
     */
    private void showFragment(final ProfilePage page,
                              BaseProfileFragment fragment, final String title, final int inAnimation,
                              final int outAnimation) {
        switchFragment(page, page, fragment, title, inAnimation, outAnimation);
    }

    /**
     * جایگزینی فرگمنت در {@code R.id.container}. اگر فرگمنتی با برچسب صفحه از قبل وجود داشته باشد، همان فرگمنت
     * استفاده می‌شود.
     *
     * @param requestPage
     *            صفحه‌ای که به عنوان صفحه جاری ثبت می‌شود
     * @param page
     *            صفحه‌ای که برچسب فرگمنت از نام آن گرفته می‌شود
     * @param fragment
     *            فرگمنت صفحه، اگر فرگمنتی با این برچسب وجود نداشته باشد
     * @param title
     *            عنوان اکتیویتی
     * @param inAnimation
     *            انیمیشن ورود فرگمنت
     * @param outAnimation
     *            انیمیشن خروج فرگمنت
     *
     * @see #showFragment(ProfilePage, BaseProfileFragment, String, int, int)
     */
    private void switchFragment(final ProfilePage requestPage,
                                final ProfilePage page, BaseProfileFragment fragment,
                                final String title, final int inAnimation, final int outAnimation) {
        // Recorded before the transaction, so it stays changed even if the replace below throws.
        this.page = requestPage;
        final FragmentManager fm = getSupportFragmentManager();
        final BaseProfileFragment existingFragment = (BaseProfileFragment) fm
                .findFragmentByTag(pageNames[page.ordinal()]);
        // If a fragment with this tag is already attached it is reused, and the new instance and
        // its arguments are dropped.
        if (existingFragment != null)
            fragment = existingFragment;
        try {
            // Set again on each switch because BaseProfileFragment clears the listener in onDestroyView().
            fragment.listener = this;
            final FragmentTransaction tr = fm.beginTransaction();
            tr.setCustomAnimations(inAnimation, outAnimation);
            tr.replace(R.id.container, fragment, pageNames[page.ordinal()]);
            tr.commit();
            setTitle(title);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ثبت رویداد ناموفق ثبت نام یا ورود پس از شکست درخواست.
     *
     * @param requestId
     *            شناسه درخواست؛ ۰ ثبت نام و ۱ ورود
     * @return همیشه false
     *
     * @see #onSuccess(int, JSONObject)
     * @see ProfileTask
     */
    @Override
    public final boolean handleFailure(final int requestId) {
        // Only sign-up (0) and login (1) failures are logged; other request ids fall through with
        // no event.
        switch (requestId) {
            case 0:
                Answers.getInstance()
                        .logSignUp(new SignUpEvent()
                                .putMethod("Vendor_Account")
                                .putSuccess(false));
                break;
            case 1:
                Answers.getInstance().logLogin(
                        new LoginEvent()
                                .putMethod("Vendor_Account")
                                .putSuccess(false));
                break;
            default:
                break;
        }
        // Returns false in every case.
        return false;
    }

    /**
     * پردازش پاسخ موفق درخواست‌ها: ۰ ثبت نام، ۱ ورود، ۴ بازیابی گذرواژه و ۵ ویرایش پروفایل.
     *
     * @param requestId
     *            شناسه درخواست
     * @param data
     *            پاسخ سرور؛ در ورود، اطلاعات کاربر از آن ذخیره می‌شود
     *
     * @see #handleFailure(int)
     * @see ProfileTask
     */
    @Override
    public final void onSuccess(final int requestId, final JSONObject data) {
        try {
            switch (requestId) {
                case 0:
                    openPage(ProfilePage.PAGE_LOGIN);
                    Answers.getInstance()
                            .logSignUp(new SignUpEvent()
                                    .putMethod("Vendor_Account")
                                    .putSuccess(true));
                    break;
                case 1:
                    ProfileHelper.saveProfile(this, data);
                    Answers.getInstance().logLogin(
                            new LoginEvent()
                                    .putMethod("Vendor_Account")
                                    .putSuccess(true));
                    // A login that started from a profile request, by intent or after
                    // openPage(PAGE_PROFILE), goes on to the profile. Any other login returns
                    // result 1 to the caller.
                    if (page == ProfilePage.PAGE_PROFILE)
                        openProfile();
                    else {
                        setResult(1);
                        finish();
                    }
                    break;
                case 4:
                    openPage(ProfilePage.PAGE_LOGIN);
                    break;
                case 5:
                    openProfile();
                    break;
                case 6:
                    // Logged out on the server: the stored session goes too, and the login page
                    // takes the profile's place, as for a profile request without a login.
                    ProfileHelper.logout(this);
                    openPage(ProfilePage.PAGE_PROFILE);
                    break;
                default:
                    break;
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * نمایش صفحه ورود همراه با علت ورود؛ صفحه داده شده به عنوان صفحه جاری ثبت می‌شود.
     *
     * @see ProfileActivity#openRegister()
     * @see ProfileActivity#openForgetPass()
     */
    @Override
    public final void openPage(final ProfilePage page) {
        // Every page opened through here shows the login fragment. The page argument only sets the
        // recorded page, which decides what happens after a successful login.
        final BaseProfileFragment content = new LoginFragment();
        final Bundle args = new Bundle();
        args.putInt("loginReasonResId", loginReasonResId);
        content.setArguments(args);
        switchFragment(page, ProfilePage.PAGE_LOGIN, content,
                getString(R.string.profile_login_title),
                R.anim.slide_from_left, R.anim.push_to_right);
    }

    /**
     * بروزرسانی اطلاعات کاربر شامل نام، جنسیت و سال تولد با استفاده از {@link ProfileTask}
     *
     * @param name
     *            نام کاربر
     * @param birthYear
     *            سال تولد کاربر
     * @param male
     *            جنسیت کاربر؛ true برای مرد
     *
     * @see ProfileTask
     */
    @Override
    public final void updateProfile(final String name, final int birthYear,
                                    final boolean male) {
        final Map<String, String> values = new HashMap<>();
        final SharedPreferences userPref = getSharedPreferences("user", MODE_PRIVATE);
        // A missing id or token is sent as "0".
        values.put("user", userPref.getString("id", "0"));
        values.put("token", userPref.getString("token", "0"));
        values.put("name", name);
        values.put("birthyear", String.valueOf(birthYear));

        // Gender is sent as "1" for male and "2" otherwise. register uses the same mapping.
        values.put("gender", male ? "1" : "2");

        new ProfileTask(this, values, 5, this).requestAction("ProfileUtils");
    }

    /**
     * درخواست ورود کاربر با نام کاربری، رمز عبور و شناسه دستگاه با کمک {@link ProfileTask}
     *
     * @param username
     *            نام کاربری
     * @param password
     *            رمز عبور
     *
     * @see #requestPasswordReset(String, String, int)
     * @see #register(String, String, String, String, int, boolean)
     * @see ProfileTask
     */
    @Override
    public final void login(final String username, final String password) {
        // The device id is sent with the login request alongside the credentials.
        final String deviceId = AppUtils.getUniqueId(this);
        final Map<String, String> data = new HashMap<>();
        data.put("username", username);
        data.put("password", password);
        data.put("device", deviceId);
        new ProfileTask(this, data, 1, this)
                .requestAction("ProfileUtils");
    }

    /**
     * درخواست بازیابی گذرواژه با ایمیل، کد امنیتی و کلید کد امنیتی با کمک {@link ProfileTask}
     *
     * @param email
     *            ایمیل حساب کاربری
     * @param captcha
     *            کد امنیتی وارد شده توسط کاربر
     * @param captchaKey
     *            کلید تصویر کد امنیتی
     *
     * @see #login(String, String)
     * @see #register(String, String, String, String, int, boolean)
     * @see ProfileTask
     */
    @Override
    public final void requestPasswordReset(final String email,
                                           final String captcha, final int captchaKey) {
        final Map<String, String> data = new HashMap<>();
        data.put("email", email);
        data.put("captcha", captcha);
        data.put("captkey", String.valueOf(captchaKey));
        new ProfileTask(this, data, 4, this)
                .requestAction("ProfileUtils");
    }

    /**
     * درخواست ثبت نام کاربر با ایمیل، گذرواژه، نام، شماره همراه، سال تولد و جنسیت با کمک {@link ProfileTask}
     *
     * @param email
     *            ایمیل کاربر
     * @param password
     *            گذرواژه کاربر
     * @param name
     *            نام کاربر
     * @param mobile
     *            شماره همراه کاربر
     * @param birthYear
     *            سال تولد کاربر
     * @param male
     *            جنسیت کاربر؛ true برای مرد
     *
     * @see #requestPasswordReset(String, String, int)
     * @see #login(String, String)
     * @see ProfileTask
     */
    @Override
    public final void register(final String email, final String password,
                               final String name, final String mobile, final int birthYear,
                               final boolean male) {
        final Map<String, String> data = new HashMap<>();
        data.put("name", name);
        data.put("mobile", mobile);
        data.put("password", password);
        data.put("email", email);
        data.put("birthyear", String.valueOf(birthYear));
        data.put("gender", male ? "1" : "2");
        new ProfileTask(this, data, 0, this)
                .requestAction("ProfileUtils");
    }

    /**
     * فراخوانی {@link ProfileActivity#showFragment(ProfilePage, BaseProfileFragment, String, int, int)}
     * با مقدار پارمتر ورودی {@link ProfilePage#PAGE_REGISTER}
     *
     * @see ProfileActivity#openPage(ProfilePage)
     * @see ProfileActivity#openForgetPass()
     */
    @Override
    public final void openRegister() {
        showFragment(ProfilePage.PAGE_REGISTER, new RegisterFragment(),
                getString(R.string.profile_reg_title),
                R.anim.slide_from_right, R.anim.push_to_left);
    }

    /**
     * بستن صفحه کلید و فراخوانی {@link ProfileActivity#showFragment(ProfilePage, BaseProfileFragment, String, int, int)}
     * با مقدار پارمتر ورودی {@link ProfilePage#PAGE_PROFILE}
     *
     * @see ProfileActivity#openPage(ProfilePage)
     * @see ProfileActivity#openRegister()
     * @see ProfileActivity#openForgetPass()
     */
    @Override
    public final void openProfile() {
        {
            // Hides the soft keyboard left open by the login or edit form. It is skipped when no
            // view has focus.
            final View view = getCurrentFocus();
            if (view != null) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        final ProfileFragment profileFragment = new ProfileFragment();
        if (addCreditOnStart) {
            // Cleared before use, so later visits to the profile do not start the credit purchase
            // again.
            addCreditOnStart = false;
            final Bundle args = new Bundle();
            args.putBoolean("initialProfileAddCredit", true);
            profileFragment.setArguments(args);
        }
        showFragment(ProfilePage.PAGE_PROFILE, profileFragment,
                getString(R.string.title_profile), R.anim.fadein,
                R.anim.fadeout);
    }

    /**
     * نمایش صفحه ویرایش پروفایل؛ صفحه جاری {@link ProfilePage#PAGE_PROFILE} ثبت می‌شود.
     *
     * @see ProfileActivity#openPage(ProfilePage)
     * @see ProfileActivity#openRegister()
     * @see ProfileActivity#openForgetPass()
     */
    @Override
    public final void openEdit() {
        // The edit fragment is tagged "edit", but the recorded page stays PAGE_PROFILE, so a
        // restore or a login afterwards returns to the profile.
        switchFragment(ProfilePage.PAGE_PROFILE, ProfilePage.PAGE_EDIT,
                new EditProfileFragment(),
                getString(R.string.profile_edit_title),
                R.anim.slide_from_right, R.anim.push_to_left);
    }

    /**
     * فراخوانی {@link ProfileActivity#showFragment(ProfilePage, BaseProfileFragment, String, int, int)}
     * با مقدار پارمتر ورودی {@link ProfilePage#PAGE_FORGETPASS}
     *
     * @see ProfileActivity#openPage(ProfilePage)
     * @see ProfileActivity#openRegister()
     */
    @Override
    public final void openForgetPass() {
        showFragment(ProfilePage.PAGE_FORGETPASS, new ForgetPassFragment(),
                getString(R.string.profile_forgetpass_title),
                R.anim.slide_from_right, R.anim.push_to_left);
    }

    /**
     * ارسال درخواست خروج کاربر با پارامترهای احراز هویت
     *
     * @see ProfileTask
     */
    @Override
    public final void logout() {
        final Map<String, String> data = ProfileHelper.addAuthParams(this,
                null);
        new ProfileTask(this, data, 6, this).requestAction("ProfileUtils");
    }

    /**
     * نمایش صفحه ورود وقتی درخواست به ورود کاربر نیاز دارد
     */
    @Override
    public final void onLoginRequired() {
        // Records PAGE_LOGIN as the current page, so a login completed from here finishes the
        // activity rather than opening the profile.
        openPage(ProfilePage.PAGE_LOGIN);
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
        // 100 is the request code ProfileFragment passes when it starts the credit purchase. On
        // success the activity is recreated straight into the profile page so the credit is loaded
        // again.
        if (requestCode == 100
                && resultCode == RESULT_OK) {
            final Intent intent = getIntent();
            intent.putExtra("initialProfilePage",
                    ProfilePage.PAGE_PROFILE);
            setIntent(intent);
            recreate();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        page = ProfilePage.PAGE_LOGIN;
        // A restored state takes priority over the extras. The saved page is not re-checked for
        // null before the switch below.
        if (savedInstanceState != null)
            page = (ProfilePage) savedInstanceState.getSerializable("initialPage");
        else {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                page = (ProfilePage) extras
                        .getSerializable("initialProfilePage");
                loginReasonResId = extras
                        .getInt("loginReasonResId");
            }
        }
        // آدرس intent می‌تواند صفحه اولیه را تعیین کند
        // Only on the first creation: a restored screen has already acted on it.
        final Uri uri = getIntent().getData();
        if (uri != null && savedInstanceState == null) {
            final String host = uri.getHost();
            final String path = uri.getPath();
            // Host and path come from the intent address. The path is null-checked only in the
            // fsub branch.
            if (host
                    .equals("login"))
                page = ProfilePage.PAGE_LOGIN;
            else if (host
                    .equals("profile")) {
                page = ProfilePage.PAGE_PROFILE;
                if (path
                        .equals("/addcredit"))
                    addCreditOnStart = true;
            } else if (host
                    .equals("register"))
                page = ProfilePage.PAGE_REGISTER;
            else if (host
                    .equals("fsub")
                    || (path != null && path
                    .equals("/fsub"))) {
                page = ProfilePage.PAGE_PROFILE;
                // Posted so the purchase starts after onCreate has finished and the page fragment
                // has been queued.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        PurchaseLauncher.startProviderPurchase(
                                ProfileActivity.this, 0, 0);
                    }
                });
            }
        }
        // PAGE_EDIT has no case, so an edit page given as the initial page shows nothing.
        switch (page) {
            case PAGE_LOGIN:
                openPage(ProfilePage.PAGE_LOGIN);
                break;
            case PAGE_PROFILE:
                // A profile request without a login shows the login page but records PAGE_PROFILE,
                // so a successful login then opens the profile.
                if (ProfileHelper.isLoggedIn(this))
                    openProfile();
                else
                    openPage(ProfilePage.PAGE_PROFILE);
                break;
            case PAGE_REGISTER:
                openRegister();
                break;
            case PAGE_FORGETPASS:
                openForgetPass();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate ahead of the intent extras.
        outState.putSerializable("initialPage", page);
    }

    @Override
    protected void onStop() {
        // Network tasks for this activity are cancelled on stop, so a request that has not
        // finished gets no callback.
        NetworkTask.cancelAll(this, BetterActivity.activityName);
        super.onStop();
    }

}
