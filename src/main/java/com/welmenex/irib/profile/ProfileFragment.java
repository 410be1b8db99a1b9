package com.welmenex.irib.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.MainConstants;
import com.welmenex.irib.market.PurchaseLauncher;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.product.ProductsFragment;
import com.welmenex.irib.market.subscription.SubscriptionsFragment;
import com.welmenex.irib.network.ProfileTask;
import com.welmenex.irib.profile.ProfileHelper.ProfilePage;
import com.welmenex.irib.ui.PagerUtils;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;
import ir.privavik.BetterFragment;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * فرگمنت پروفایل کاربر که اطلاعات کاربر را از سرور می‌گیرد، اعتبار کاربر را نمایش می‌دهد و تب‌های پروفایل را
 * می‌سازد.
 *
 * @see EditProfileFragment
 * @see ProfileFragment
 */
public final class ProfileFragment extends BaseProfileFragment implements
        View.OnClickListener, ProfileTask.ProfileTaskListener {

    /**
     * rootView stays null until onCreateView runs; bindProfile does nothing while it is null.
     */
    View rootView, creditButton;
    UserProfile profile;
    /**
     * Read from the "initialProfileAddCredit" argument. startAddCredit(true) starts the purchase
     * only when this is set, then clears it.
     */
    boolean addCreditOnStart;
    ProfilePagerAdapter pagerAdapter;

    /**
     * آداپتر صفحات پروفایل برای انتقال بین تب‌های موجود در صفحه
     *
     * @see ProfilePagerAdapter
     */
    public final class ProfilePagerAdapter extends FragmentPagerAdapter {
        public ProfilePagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(final int i) {
            final BetterFragment frag;
            // Positions 0 to 3 must match MainConstants.profileSectionTitles. Any other position
            // returns null.
            switch (i) {
                case 0:
                    frag = new ProfileInfoFragment();
                    final Bundle args = new Bundle();
                    // Uses the profile that bindProfile loaded, since the adapter is only built
                    // after the profile is set.
                    args.putString("userEmail", ProfileFragment.this.profile.email);
                    args.putString("userPhone", ProfileFragment.this.profile.mobile);
                    args.putInt("userBirthyear",
                            ProfileFragment.this.profile.birthyear);
                    frag.setArguments(args);
                    ((ProfileInfoFragment) frag).listener = ProfileFragment.this.listener;
                    break;
                case 1:
                    frag = new ProductsFragment();
                    final ProductsParams reqParams = new ProductsParams();
                    reqParams.owned = "1";
                    final Bundle params = new Bundle();
                    params.putParcelable("productsParams",
                            reqParams);
                    params.putBoolean("productsSortable", true);
                    // The purchased and favourite lists bypass the cache so they reflect the
                    // latest purchases.
                    params.putBoolean("productsUseCache", false);
                    frag.setArguments(params);
                    break;
                case 2:
                    frag = new SubscriptionsFragment();
                    break;
                case 3:
                    frag = new ProductsFragment();
                    final ProductsParams reqParams2 = new ProductsParams();
                    reqParams2.favorite = "1";
                    final Bundle params2 = new Bundle();
                    params2.putParcelable("productsParams",
                            reqParams2);
                    params2.putBoolean("productsSortable", true);
                    params2.putBoolean("productsUseCache", false);
                    frag.setArguments(params2);
                    break;
                default:
                    frag = null;
            }
            return frag;
        }

        @Override
        public final int getCount() {
            return MainConstants.profileSectionTitles.length;
        }

        @Override
        public final CharSequence getPageTitle(final int position) {
            return ProfileFragment.this.getString(MainConstants.profileSectionTitles[position]);
        }
    }

    /**
     * شروع خرید اعتبار
     *
     * @param onlyIfRequested
     *            اگر true باشد خرید فقط وقتی شروع می‌شود که {@link #addCreditOnStart} تنظیم شده باشد
     * @see #listener
     */
    private void startAddCredit(final boolean onlyIfRequested) {
        // With onlyIfRequested true, this runs only if addCreditOnStart is set. With it false, from
        // the button, it always runs.
        if (!(!addCreditOnStart & onlyIfRequested)) {
            addCreditOnStart = false;
            // Request code 100, the one ProfileActivity.onActivityResult checks before reloading.
            PurchaseLauncher.startCreditPurchase(getActivity(),
                    100);
        }
    }

    /**
     * نمایش نام و اعتبار کاربر، ساخت تب‌های پروفایل و شروع خرید اعتبار در صورت درخواست
     *
     * @see ProfilePagerAdapter
     * @see #profile
     */
    private void bindProfile() {
        // Skipped when the view is not yet built.
        if (rootView != null) {
            getActivity().setTitle(profile.name);
            final String creditPrefix = getString(R.string.profile_credit_amount);
            // Example: a prefix, then localized digits of " " plus the formatted credit, then " "
            // and the currency label.
            AppUtils.setTextById(rootView, R.id.profile_credit,
                    creditPrefix + AppUtils.localizeDigits(getActivity(), " " +
                            profile.formatCredit()) + " " +
                            AppUtils.getCurrencyLabel(getActivity()));
            pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager());
            // All four tabs stay alive: a detached info tab would lose its listener in onDestroyView.
            PagerUtils.setupPager(rootView, new ProfilePagerAdapter(getChildFragmentManager()), false, 0).setOffscreenPageLimit(3);
            startAddCredit(true);
        }
    }

    /**
     * ساخت نمای پروفایل از {@code fragment_profile} و ارسال درخواست دریافت اطلاعات کاربر با {@link ProfileTask}
     *
     * @param inflater
     *            برای ساخت نما از فایل {@code fragment_profile}
     * @param container
     *            نمای والد
     *
     * @see ProfileActivity
     * @see ProfileTask
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container) {
        rootView = inflater
                .inflate(R.layout.fragment_profile, container, false);
        creditButton = rootView
                .findViewById(R.id.profile_credit_btn);
        creditButton.setOnClickListener(this);
        final FragmentActivity context = getActivity();
        final Map<String, String> data = ProfileHelper.addAuthParams(context,
                null);
        // Request 2 loads the user from the server. A failure falls back to the stored profile in
        // handleFailure.
        new ProfileTask(context, data, 2, this).requestAction("ProfileUtils");
        final Bundle args = getArguments();
        // Read after the request is sent. The callback still runs later than this, so the flag is
        // set in time for bindProfile.
        if (args != null)
            addCreditOnStart = args.getBoolean(
                    "initialProfileAddCredit", false);
        // Read once: a fragment restored with these arguments (recreate after a purchase) must not
        // start the purchase again.
        if (args != null)
            args.remove("initialProfileAddCredit");
        return rootView;
    }

    /**
     * ذخیره پاسخ سرور، خواندن اطلاعات کاربر از آن و نمایش پروفایل
     *
     * @see ProfileHelper#saveProfile(Context, JSONObject)
     * @see #bindProfile()
     * @see #profile
     */
    @Override
    public final void onSuccess(final int requestId, final JSONObject data) {
        try {
            // The whole response is stored first, and the displayed profile is then parsed from
            // its "user" object. Missing fields become empty or 0.
            ProfileHelper.saveProfile(getActivity(), data);
            profile = new UserProfile();
            final JSONObject userJson = data.getJSONObject("user");
            profile.id = userJson.optString("id");
            profile.name = userJson.optString("name");
            profile.email = userJson.optString("email");
            profile.mobile = userJson.optString("mobile");
            profile.level = userJson.optInt("level");
            profile.credit = userJson.optInt("credit");
            profile.gender = userJson.optString("gender");
            profile.birthyear = userJson.optInt("birthyear");
            bindProfile();
        } catch (final JSONException e) {
            e.printStackTrace();
            // Only a response without a "user" object or an error in saving ends up here. The
            // profile is not shown then.
            BetterActivity.showToast(getActivity(),
                    getString(R.string.profile_network_bad_response), Toast.LENGTH_LONG,
                    BetterActivity.ToastType.ERROR);

        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // فعال کردن منوی گزینه‌های این فرگمنت
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.profile, menu);
    }

    /**
     * گزینه خروج پس از تایید کاربر، درخواست خروج را می‌فرستد.
     *
     * @param item
     *            گزینه انتخاب شده از منو
     * @see ProfileActivity#logout()
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        final boolean ret;
        switch (item.getItemId()) {
            case R.id.action_logout:
                BetterActivity.showMessageDialog(getActivity(), 0, R.string.profile_logout_prompt, 0,
                        R.string.dialog_yes, R.string.dialog_no, null,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                // Logout goes through the activity, which sends request 6 with the
                                // auth parameters.
                                listener.logout();
                            }
                        }, null, true);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public final void onLoginRequired() {
        listener.openPage(ProfilePage.PAGE_LOGIN);
    }

    /**
     * در صورت شکست درخواست اطلاعات کاربر، پروفایل ذخیره شده نمایش داده می‌شود.
     *
     * @see ProfileFragment#onSuccess(int, JSONObject)
     */
    @Override
    public final boolean handleFailure(final int requestId) {
        switch (requestId) {
            case 2:
                // Only the profile request (2) falls back to the stored profile. Other ids are
                // ignored.
                // After a needlogin answer the login page is already on its way: nothing to show.
                if (!ProfileHelper.isLoggedIn(getActivity()))
                    break;
                profile = ProfileHelper.getProfile(getActivity());
                bindProfile();
                break;
        }
        // Returns false in every case.
        return false;
    }

    /**
     * دکمه اعتبار، خرید اعتبار را شروع می‌کند.
     *
     * @see R.id#profile_credit_btn
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.profile_credit_btn:
                // The button always starts the purchase and clears any pending add-credit flag.
                startAddCredit(false);
                break;
        }
    }
}
