/*
 * Shows one provider's page: a collapsing header with name and images, a tab pager of categories
 * and featured products, a side drawer whose header shows the user's profile, and a floating
 * button that reflects the subscription state. onCreate wires the drawer and button, then starts
 * loadProvider, which puts the button into a spinner state and requests the provider details.
 * onResponse fills the shared providerInfo object, draws the header and picks the button's icon
 * and click behaviour. Clicking the button either shows the subscription status or sends the user
 * to login or purchase, and onActivityResult recreates the page or reloads the details when they
 * come back.
 */
package com.welmenex.irib.market.provider;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import com.github.clans.fab.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.MainConstants;
import com.welmenex.irib.ShareActivity;
import com.welmenex.irib.market.PurchaseLauncher;
import com.welmenex.irib.market.category.CategoriesFragment;
import com.welmenex.irib.market.category.CategoryListener;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.model.ProviderDetail;
import com.welmenex.irib.market.product.ProductsFragment;
import com.welmenex.irib.market.product.ProductsListActivity;
import com.welmenex.irib.network.ApiTask;
import com.welmenex.irib.network.NetworkTask;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.profile.UserProfile;
import com.welmenex.irib.ui.TabbedActivity;
import com.welmenex.irib.web.WebActivity;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderActivity extends TabbedActivity implements View.OnClickListener, ApiTask.ApiTaskListener, CategoryListener {

    /**
     * Provider whose details, tabs and search are shown; read in onCreate and captured by each tab
     * fragment when the pager adapter creates it.
     */
    int providerId;
    /**
     * Filled in place by onResponse; until then it is an empty ProviderDetail, so the drawer
     * dialog and search caption read its default field values.
     */
    ProviderDetail providerInfo;

    // Side navigation
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    // Provider info button
    FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provider_drawer);

        // Side drawer view
        navigationView = (NavigationView) findViewById(R.id.navigation_drawer);
        // The header may be missing, so the click handler is attached only when there is one;
        // initProfile still receives whatever this returns.
        final View headerView = navigationView.getHeaderView(0);
        // Handle header view click
        if (headerView != null) {
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLogin();
                }
            });
        }

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                drawerLayout.closeDrawers();
                ProviderActivity actx = ProviderActivity.this;
                switch (menuItem.getItemId()) {
                    case R.id.aboutus:
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogV = inflater.inflate(R.layout.provider_info_dialog, null);
                        // Values come from providerInfo as last parsed, so opening this before the
                        // response arrives shows the labels followed by the default field values.
                        AppUtils.setTextById(dialogV, R.id.provider_phone, actx.getText(R.string.provider_phone_label) + " " + providerInfo.phone);
                        AppUtils.setTextById(dialogV, R.id.provider_email, actx.getText(R.string.provider_email_label) + " " + providerInfo.email);
                        AppUtils.setTextById(dialogV, R.id.provider_website, actx.getText(R.string.provider_website_label) + " " + providerInfo.website);
                        // The description is HTML and is rendered through Html.fromHtml; it is
                        // skipped when null so the dialog's placeholder text stays.
                        if (providerInfo.info != null)
                            AppUtils.setTextById(dialogV, R.id.provider_desc, Html.fromHtml(providerInfo.info));
                        showAlertDialog(providerInfo.name, dialogV, null);
                        break;

                    case R.id.help:
                        Intent i = new Intent(actx, WebActivity.class);
                        // The help page is chosen by the device locale's language code, appended
                        // as the lang query parameter.
                        i.putExtra("url", "http://help.example/faq.php?provider=example&lang=" + actx.getResources().getConfiguration().locale.getLanguage());
                        actx.startActivity(i);
                        break;
                }
                return true;
            }
        });

        // Hamburger button
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the toolbar's hamburger icon to the drawer; opening the drawer re-reads the profile
        // each time, so credit and login state stay current after login or purchase.
        final android.support.v7.app.ActionBarDrawerToggle actionBarDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.provider_drawer_open, R.string.provider_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                initProfile(headerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // Makes the hamburger icon match the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();

        // Must be assigned before loadProvider runs below, because loadProvider immediately
        // changes this button's image, listener and spinner.
        fab = (FloatingActionButton) findViewById(R.id.provider_info_btn);

        // Get parameters (either from bundle or from url)
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Extras are read first and a data URI, if present, overrides them; an id query
            // parameter that is missing or not a number makes Integer.valueOf throw
            // NumberFormatException, leaving 0.
            providerId = extras.getInt("providerID");
        }
        Uri uri = getIntent().getData();
        if (uri != null) {
            String idValue = uri.getQueryParameter("id");
            try {
                providerId = Integer.valueOf(idValue);
            } catch (NumberFormatException e) {
                providerId = 0;
            }
        }
        // Always show the app's own provider
        providerId = 43629;

        // If no provider info, load it from server
        if (this.providerInfo == null) {
            // An empty detail object is created before the request so that menu and drawer
            // handlers never see null while the response is pending.
            this.providerInfo = new ProviderDetail();
            loadProvider(providerId, true);
        }

        // Set pager
        setupTabs(new ProviderPagerAdapter(getSupportFragmentManager()), R.layout.tab_light);
        // Tabs are centred and given fixed equal widths rather than scrolling.
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.provider, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_search: {
                Intent intent = new Intent(ProviderActivity.this, ProductsListActivity.class);
                // Load provider id
                ProductsParams productsParams = new ProductsParams();
                // The search screen is limited to this provider by passing its id as a string
                // inside ProductsParams.
                productsParams.provider = String.valueOf(ProviderActivity.this.providerId);
                intent.putExtra("productsParams", productsParams);
                // Expand search option
                intent.putExtra("expandSearch", true);
                // Add title header
                intent.putExtra("caption", providerInfo.name);
                startActivity(intent);
            }
            break;

            case R.id.action_share_provider: {
                Intent intent = new Intent(this, ShareActivity.class);
                startActivity(intent);
            }
            break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops pending requests registered under the current activity name, the same tag
        // loadProvider passes to request, so no response reaches this page after it stops.
        NetworkTask.cancelAll(this, BetterActivity.activityName);
    }

    /**
     * Load provider info from server
     *
     * @param id      provider id
     * @param refresh
     */
    private void loadProvider(int id, boolean refresh) {

        // Tag under which the request is registered; onStop cancels by this same value.
        final String activity = BetterActivity.activityName;
        // Set info button in loading mode
        fab.setImageDrawable(null);
        fab.setOnClickListener(null);
        // The button loses its icon and listener while spinning, so it cannot be tapped
        // mid-request; onResponse or showRefreshButton restores it.
        fab.setIndeterminate(true);
        // Set loading params
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        // Prepare post params
        Map<String, String> postParams = ProfileHelper.addAuthParams(this, params);
        // Request provider details
        ApiTask task = new ApiTask(this, postParams, 5, this, false);
        // API id 5 selects the provider-detail call, and this activity is the listener for
        // onResponse and the error callbacks; the last argument is 4 * 60 = 240, double the 2 * 60
        // the providers list passes.
        task.request(activity, refresh, 4 * 60);
    }

    private void showRefreshButton() {
        // Used after a failed load: the spinner stops and a tap retries with refresh set to true.
        fab.setIndeterminate(false);
        fab.setImageResource(R.drawable.ic_refresh);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadProvider(providerId, true);
            }
        });
    }

    @Override
    public void onResponse(int apiId, JSONObject response) {
        // Hide loading spinner on fab
        fab.setIndeterminate(false);

        try {
            JSONObject providerJson = response.getJSONObject("provider");
            // A parse failure is only logged; the UI below is still filled from whatever
            // providerInfo holds, which may be default values.
            providerInfo.parseJson(providerJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Set texts and images
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        if (collapsingToolbarLayout != null) {
            // The same app font is applied to the title both when collapsed and when expanded.
            collapsingToolbarLayout.setCollapsedTitleTypeface(AppUtils.loadAppFont(this));
            collapsingToolbarLayout.setExpandedTitleTypeface(AppUtils.loadAppFont(this));
            collapsingToolbarLayout.setTitleEnabled(true);
            collapsingToolbarLayout.setTitle(providerInfo.name);
        }

        ImageView avatarView = (ImageView) findViewById(R.id.provider_avatar_image);
        ImageView headerView = (ImageView) findViewById(R.id.provider_header_image);

        // Load provider avatar
        Glide.with(this).load(providerInfo.avatar).error(R.drawable.image_placeholder).into(avatarView);
        // Load avatar header background
        Glide.with(this).load(providerInfo.headerBg).into(headerView);
        // Setup info button
        fab.setOnClickListener(this);

        // Owned takes priority over free: owned gives the check icon and a showcase hint, free but
        // not owned gives the info icon with no hint, and anything else gives the buy icon with a
        // showcase hint.
        if (providerInfo.owned) {
            // Paid provider
            fab.setImageResource(R.drawable.ic_checked);
            showShowcase(this, fab, R.string.showcase_provider_sub_check, "provider_check", true);
        } else {
            if (providerInfo.free) {
                fab.setImageResource(R.drawable.ic_info_white_24dp);
            } else {
                fab.setImageResource(R.drawable.ic_buy);
                showShowcase(this, fab, R.string.showcase_provider_sub_buy, "provider_buy", true);
            }
        }
    }

    @Override
    public boolean handleNetworkError(int apiId, boolean canRetry) {
        // Both network failures leave the button as a refresh control instead of a spinner.
        showRefreshButton();
        return false;
    }

    @Override
    public boolean handleNoInternet(int apiId) {
        showRefreshButton();
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.provider_info_btn:
                // Owned or free providers get a status dialog: owned shows the subscription end
                // date, while free but not owned shows the not-available text.
                if (providerInfo.free || providerInfo.owned) {
                    // Show subscription status now
                    String infoStr = "";
                    if (providerInfo.owned)
                        infoStr = getString(R.string.dialog_subscription_expire_date_info, providerInfo.endDate);
                    else
                        infoStr = getString(R.string.dialog_subscription_not_available);

                    String titleStr = getString(R.string.dialog_subscription_info_title);

                    LayoutInflater inflater = getLayoutInflater();
                    View dialogV = inflater.inflate(android.R.layout.simple_list_item_1, null);
                    AppUtils.setTextById(dialogV, android.R.id.text1, infoStr);

                    // Display the custom alert dialog on interface
                    showAlertDialog(titleStr, dialogV, null);
                } else {
                    // Check login status
                    if (!ProfileHelper.isLoggedIn(this)) {
                        // User is not logged in
                        ProfileHelper.startProfileActivity(this, ProfileHelper.LoginReason.REVIEW, 100);
                    } else {
                        // Request codes 100 and 101 here are matched in onActivityResult.
                        PurchaseLauncher.startProviderPurchase(this, providerId, 101);
                    }
                }
                break;
        }
    }

    /**
     * Open login activity from action buttons
     */
    public final void openLogin() {
        // Show login activity
        ProfileHelper.startProfileActivity(ProviderActivity.this, ProfileHelper.LoginReason.PROFILE, 0);
        // Collapse drawer view
        drawerLayout.closeDrawers();
    }

    /**
     * Index 1 is the featured-products tab created by ProviderPagerAdapter.
     */
    @Override
    public void selectProductsTab() {
        // Switch to featured category
        viewPager.setCurrentItem(1);
    }

    /**
     * Initialize navigation drawer profile header info
     *
     * @param headerView Drawer side navigation view
     */
    public void initProfile(View headerView) {
        // The profile is read fresh on each call, since the drawer opener calls this every time.
        UserProfile profile = ProfileHelper.getProfile(this);
        // Profile name
        AppUtils.setTextById(navigationView, R.id.navigation_profile_name, profile.name);

        if (profile.isLoggedIn()) {
            // Built as the credit label, then a space plus the formatted credit with digits
            // localized, then a space and the currency label.
            String creditStr = getString(R.string.profile_credit_amount) + AppUtils.localizeDigits(this, " " + profile.formatCredit()) + " " + AppUtils.getCurrencyLabel(this);
            AppUtils.setTextById(navigationView, R.id.navigation_profile_extra, creditStr);
            // Use gender appropriate avatar
            ImageView avatar = (ImageView) navigationView.findViewById(R.id.navigation_profile_avatar);
            // Gender picks the avatar, and a profile that is neither male nor female gets the
            // generic picture.
            if (profile.isMale())
                avatar.setImageResource(R.drawable.perfect_male);
            else if (profile.isFemale())
                avatar.setImageResource(R.drawable.perfect_female);
            else
                avatar.setImageResource(R.drawable.profile);

            // Setup add credit button in view
            View addCreditBtn = headerView.findViewById(R.id.navigation_profile_addcredit);
            addCreditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 102 has no branch in onActivityResult, so returning from a
                    // credit purchase changes nothing here.
                    PurchaseLauncher.startCreditPurchase(ProviderActivity.this, 102);
                }
            });

            // Show showcase
            showShowcase(this, headerView, R.string.showcase_drawer_profile_info, true, "profile_info");
        } else {
            // Regular member prompt
            AppUtils.setTextById(navigationView, R.id.navigation_profile_extra, getString(R.string.profile_navigation_reg_login));
            // Setup add credit button in view
            View addCreditBtn = headerView.findViewById(R.id.navigation_profile_addcredit);
            // When logged out, the add-credit button opens login instead of a purchase.
            addCreditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLogin();
                }
            });

            // Show showcase
            showShowcase(this, headerView, R.string.showcase_drawer_profile_login, true, "profile_login");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After login only a result code of 1 recreates the page, which reloads the details with
        // the user's auth params and rebuilds the drawer; returning from a purchase always reloads
        // the details without forcing refresh.
        if (requestCode == 100) {
            // Back from login
            if (resultCode == 1) {
                // Make sure profile button is updated correctly
                recreate();
            }
        } else if (requestCode == 101) {
            // Reload provider details
            loadProvider(providerId, false);
        }
    }

    /**
     * ViewPager adapter for provider sections
     */
    public final class ProviderPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fragments are built from the current providerId when the pager asks for them.
         */
        public ProviderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles and page count both come from providerSectionTitles, so the tabs and their
            // titles stay the same length.
            return getString(MainConstants.providerSectionTitles[position]);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment fragment = null;
            // Fragment arguments
            Bundle args = new Bundle();

            // Position 0 lists the provider's categories and position 1 its products through
            // ProductsParams; any further position gets a ProductsFragment with empty arguments.
            switch (pos) {
                case 0: // Main category
                    fragment = new CategoriesFragment();
                    args.putInt("providerID", providerId);
                    break;

                case 1: // Featured products category
                    fragment = new ProductsFragment();
                    // Load provider
                    ProductsParams productsParams = new ProductsParams();
                    productsParams.provider = String.valueOf(providerId);
                    args.putParcelable("productsParams", productsParams);
                    break;

                default:
                    fragment = new ProductsFragment();
            }

            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            return MainConstants.providerSectionTitles.length;
        }
    }
}
