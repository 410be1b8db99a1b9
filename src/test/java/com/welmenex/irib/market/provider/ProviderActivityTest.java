/*
 * Checks ProviderActivity, the provider's home screen, through its floating action button, tabs,
 * navigation drawer, menu and first-run showcase. Each test builds the screen through start or
 * startFromLauncher, and both wait in loaded until the fab shows an icon, which marks the provider
 * answer as handled. logIn writes a server login into the "user" preferences first when a test
 * needs an account. The fab's state is read through reflection: its icon gives the expected
 * action, and its progress flag shows a reload.
 */
package com.welmenex.irib.market.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmenex.irib.Await;
import com.welmenex.irib.ShareActivity;
import com.welmenex.irib.SplashActivity;
import com.welmenex.irib.billing.IabActivity;
import com.welmenex.irib.market.category.CategoriesFragment;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.product.ProductsFragment;
import com.welmenex.irib.market.product.ProductsListActivity;
import com.welmenex.irib.profile.ProfileActivity;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.web.WebActivity;
import com.welmenex.mobiletv.Saramad.R;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

@RunWith(RobolectricTestRunner.class)
public class ProviderActivityTest {

    @Test
    public void theStartLoadsTheProvider() {
        // Goes through SplashActivity with the launcher intent, so the launcher path is what is
        // checked.
        ProviderActivity activity = startFromLauncher();
        assertEquals("Example Media", title(activity));
        // The avatar and header images are checked only after the title, inside a wait, since they
        // can be set later.
        Await.until(() -> image(activity, R.id.provider_avatar_image) != null && image(activity, R.id.provider_header_image) != null);
        // anonymous: not owned, and the provider has a price
        assertEquals(R.drawable.ic_buy, fabIcon(activity));
        // The fab's private mProgressIndeterminate flag is expected to read false once loading has
        // finished.
        assertFalse((Boolean) ReflectionHelpers.getField(activity.fab, "mProgressIndeterminate"));
    }

    @Test
    public void fabShowsTheSubscriptionOrLeadsToLoginOrPurchase() throws Exception {
        // The three request codes seen here tell the results apart: 100 for login, 101 for the
        // provider purchase and 102 for buying credit.
        ProviderActivity anonymous = start();
        anonymous.fab.performClick();
        IntentForResult login = startedForResult(anonymous);
        assertEquals(ProfileActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(R.string.profile_login_reason_review, login.intent.getIntExtra("loginReasonResId", 0));
        assertEquals(ProfileHelper.ProfilePage.PAGE_LOGIN, login.intent.getSerializableExtra("initialProfilePage"));
        assertEquals(100, login.requestCode);

        logIn("test@example.com");
        // A new screen is built after logIn because the account is read from the preferences when
        // the screen is set up.
        ProviderActivity buyer = start();
        assertEquals(R.drawable.ic_buy, fabIcon(buyer));
        buyer.fab.performClick();
        IntentForResult purchase = startedForResult(buyer);
        assertEquals(IabActivity.class.getName(), purchase.intent.getComponent().getClassName());
        // The purchase screen receives the provider's id, the same 43629 the tabs and search use.
        assertEquals(43629, purchase.intent.getIntExtra("providerID", 0));
        assertEquals(101, purchase.requestCode);

        logIn("vip@example.com");
        ProviderActivity owner = start();
        assertEquals(R.drawable.ic_checked, fabIcon(owner));
        owner.fab.performClick();
        // The owner account is expected to see its expiry date formatted into the string resource,
        // shown in a dialog instead of starting a screen.
        assertEquals(owner.getString(R.string.dialog_subscription_expire_date_info, "2030-12-31"), dialogText(android.R.id.text1));

        // a free provider shows the info icon and says no subscription is needed
        owner.onResponse(5, new JSONObject("{\"provider\": {\"id\": 51000, \"name\": \"North Studio\", \"price\": 0}}"));
        // Calling onResponse directly with a provider priced at 0 redraws the screen without a
        // request. A price of 0 is expected to switch the fab to the info icon and its dialog
        // text.
        assertEquals(R.drawable.ic_info_white_24dp, fabIcon(owner));
        owner.fab.performClick();
        assertEquals(owner.getString(R.string.dialog_subscription_not_available), dialogText(android.R.id.text1));
    }

    @Test
    public void networkFailureShowsARefreshButtonThatRetries() throws Exception {
        // a fresh session, so no cached answer stands in for the network
        logIn("test@example.com");
        // The working factory is kept so the finally block can restore it; without that, later
        // HTTPS requests in the same JVM would keep failing.
        SSLSocketFactory working = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext trustsNobody = SSLContext.getInstance("TLS");
        // A TLS context given an empty TrustManager array fails every certificate check, so each
        // HTTPS request fails the way an offline device's would.
        trustsNobody.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustsNobody.getSocketFactory());
        ProviderActivity activity;
        try {
            activity = Robolectric.buildActivity(ProviderActivity.class).setup().get();
            // The wait stays inside the try, so the failure happens while the broken factory is
            // still installed.
            Await.until(() -> fabIcon(activity) == R.drawable.ic_refresh);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(working);
        }
        // The no-internet message is shown in a toast with its own view, so the text is read from
        // toast_text.
        assertEquals(activity.getString(R.string.toast_no_internet), text(ShadowToast.getLatestToast().getView(), R.id.toast_text));
        // The title is expected to be unset, since no provider answer arrived.
        assertFalse("Example Media".equals(title(activity)));

        activity.fab.performClick();
        // After the click, the fab's progress flag is expected to read true while the retry loads.
        assertTrue((Boolean) ReflectionHelpers.getField(activity.fab, "mProgressIndeterminate"));
        loaded(activity);
        assertEquals("Example Media", title(activity));
        assertEquals(R.drawable.ic_buy, fabIcon(activity));
    }

    @Test
    public void tabsShowCategoriesAndTheProvidersProducts() {
        ProviderActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Page 0 holds the categories and page 1 the products. Both fragments get provider 43629,
        // as an int argument for one and as a string inside ProductsParams for the other.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.provider_section_products), pager.getAdapter().getPageTitle(1));
        CategoriesFragment categories = (CategoriesFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals(43629, categories.getArguments().getInt("providerID"));
        ProductsFragment products = (ProductsFragment) activity.getSupportFragmentManager().getFragments().get(1);
        assertEquals("43629", ((ProductsParams) products.getArguments().getParcelable("productsParams")).provider);
        assertEquals(0, pager.getCurrentItem());

        // an empty category list sends the user to the products tab
        categories.handleNetworkError(0, false);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void drawerHeaderShowsTheLoginPromptOrTheStoredProfile() throws Exception {
        // A guest header shows the register-or-login prompt, and the credit button opens the
        // profile page with a plain start rather than opening the purchase screen.
        ProviderActivity guest = start();
        View header = openDrawer(guest);
        assertEquals(guest.getString(R.string.profile_navigation_reg_login), text(header, R.id.navigation_profile_extra));
        header.findViewById(R.id.navigation_profile_addcredit).performClick();
        Intent login = shadowOf(guest).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(ProfileHelper.ProfilePage.PAGE_PROFILE, login.getSerializableExtra("initialProfilePage"));

        logIn("vip@example.com");
        ProviderActivity member = start();
        header = openDrawer(member);
        assertEquals("Vip User", text(header, R.id.navigation_profile_name));
        // The credit line is checked in the app's formatted form, not as the bare number stored by
        // logIn.
        assertEquals("Credit: \u06f5\u06f0,\u06f0\u06f0\u06f0 coins", text(header, R.id.navigation_profile_extra));
        // The avatar is matched by the resource id Robolectric records for the drawable.
        assertEquals(R.drawable.perfect_female, shadowOf(((ImageView) header.findViewById(R.id.navigation_profile_avatar)).getDrawable()).getCreatedFromResId());
        header.findViewById(R.id.navigation_profile_addcredit).performClick();
        IntentForResult credit = startedForResult(member);
        assertEquals(IabActivity.class.getName(), credit.intent.getComponent().getClassName());
        // For credit, providerID is -1, unlike the provider's id sent for a subscription, and the
        // request code is 102.
        assertEquals(-1, credit.intent.getIntExtra("providerID", 0));
        assertEquals(102, credit.requestCode);
        // A click on the header itself, rather than on its credit button, opens the profile
        // screen.
        header.performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(member).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerAboutShowsTheProviderAndHelpOpensTheWebPage() {
        ProviderActivity activity = start();
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation_drawer);
        // performIdentifierAction runs the drawer item's handler as a tap would, and that handler
        // opens the about dialog.
        navigation.getMenu().performIdentifierAction(R.id.aboutus, 0);
        assertTrue(dialogText(R.id.provider_phone).startsWith(activity.getString(R.string.provider_phone_label) + " "));
        assertTrue(dialogText(R.id.provider_website).endsWith(activity.providerInfo.website));
        assertFalse(TextUtils.isEmpty(activity.providerInfo.website));
        // The description must show no '<' characters, so any markup in it has to be rendered into
        // text before display.
        assertFalse(dialogText(R.id.provider_desc).contains("<"));

        navigation.getMenu().performIdentifierAction(R.id.help, 0);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("http://help.example/faq.php?provider=example&lang=fa", help.getStringExtra("url"));
    }

    @Test
    public void menuSearchesTheProviderAndShares() {
        ProviderActivity activity = start();
        // Search is expected to open ProductsListActivity filtered to this provider, with its
        // search field open and the provider name as the caption.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductsListActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("43629", ((ProductsParams) search.getParcelableExtra("productsParams")).provider);
        assertTrue(search.getBooleanExtra("expandSearch", false));
        assertEquals("Example Media", search.getStringExtra("caption"));

        shadowOf(activity).clickMenuItem(R.id.action_share_provider);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        ShareActivity sharing = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        // The share buttons are siblings of the toolbar: child 1 shares a link and child 2 sends a
        // file.
        ViewGroup buttons = (ViewGroup) sharing.findViewById(R.id.toolbar).getParent();
        buttons.getChildAt(1).performClick();
        // Each share button starts a chooser, so the real intent is taken from its EXTRA_INTENT.
        Intent link = shadowOf(sharing).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://dl.media-portal.example/providers/Tabesh.apk"));
        buttons.getChildAt(2).performClick();
        Intent apk = shadowOf(sharing).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, apk.getAction());
        assertTrue(apk.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("file://"));
    }

    @Test
    public void aScreenOpenedFromTheProviderFillsThoughTheProviderStopsAfterIt() throws Exception {
        logIn("test@example.com");
        // The controller is kept so the test can pause and stop the screen itself.
        ActivityController<ProviderActivity> provider = Robolectric.buildActivity(ProviderActivity.class).setup();
        loaded(provider.get()).fab.performClick();
        Intent purchase = startedForResult(provider.get()).intent;
        // the purchase screen's answers come only once the provider screen has stopped
        CountDownLatch stopped = new CountDownLatch(1);
        // HttpURLConnection asks the default CookieHandler before each request. Blocking in get
        // until the latch opens holds every request, so the purchase screen's answers cannot
        // arrive before the provider screen has stopped.
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                try {
                    // The request's thread waits here, and an interrupt fails the request with an
                    // IOException.
                    stopped.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        IabActivity opened;
        try {
            // as a device orders it: the new screen is created, then the one that opened it stops
            provider.pause();
            opened = Robolectric.buildActivity(IabActivity.class, purchase).setup().get();
            provider.stop();
        } finally {
            // Opening the latch and removing the handler in finally means later requests are never
            // held, even if building a screen throws.
            stopped.countDown();
            CookieHandler.setDefault(null);
        }
        ListView options = (ListView) opened.findViewById(R.id.iab_list);
        // Rows appear only if the purchase screen still handles answers that come after the
        // provider screen stopped.
        Await.until(() -> options.getAdapter() != null && options.getAdapter().getCount() > 0);
    }

    @Test
    public void theShowcaseAppearsOncePerKey() {
        // Robolectric starts each test with fresh preferences, so the first screen shows the
        // showcase for the "provider_buy" key and the second one does not.
        ProviderActivity first = start();
        MaterialShowcaseView showcase = showcase(first);
        assertNotNull(showcase);
        assertSame(first.fab, ReflectionHelpers.getField(showcase, "target"));
        assertEquals("provider_buy", ReflectionHelpers.getField(showcase, "key"));
        assertNull(showcase(start()));
    }

    private static ProviderActivity startFromLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the package's launch intent, as a device launcher would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Moves the main looper's clock forward two seconds so work the splash posts with a delay
        // runs before its started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The provider screen is built from the exact intent the splash started.
        return loaded(Robolectric.buildActivity(ProviderActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get());
    }

    /** As the splash screen opens it. */
    private static ProviderActivity start() {
        return loaded(Robolectric.buildActivity(ProviderActivity.class).setup().get());
    }

    private static ProviderActivity loaded(ProviderActivity activity) {
        // fabIcon gives 0 until an icon is set, so any icon, including the refresh one, ends the
        // wait.
        Await.until(() -> fabIcon(activity) != 0);
        return activity;
    }

    /** Logs in as the login page does and keeps what the server answers, as the app stores it. */
    private static void logIn(String email) throws Exception {
        // Output is enabled, so the request goes out as a POST carrying the form body.
        HttpURLConnection login = (HttpURLConnection) new URL("https://streaming.example/api/login.json").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write(("username=" + email + "&password=secret").getBytes());
        JSONObject answer = new JSONObject(new String(login.getInputStream().readAllBytes()));
        JSONObject user = answer.getJSONObject("user");
        // The token and profile fields go into the "user" preferences under the keys the screens
        // read.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit()
                .putString("token", answer.getString("token")).putString("id", user.getString("id"))
                .putString("name", user.getString("name")).putInt("credit", user.getInt("credit"))
                .putInt("level", user.getInt("level")).putString("gender", user.getString("gender")).commit();
    }

    /** The screen the activity started for a result (taken from both lists Robolectric keeps). */
    private static IntentForResult startedForResult(Activity activity) {
        // Robolectric records a start for a result in both lists. Draining the plain list here
        // keeps a later getNextStartedActivity from returning this same intent.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static View openDrawer(ProviderActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Opening without animation still posts work, so the looper is drained before the header
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((NavigationView) activity.findViewById(R.id.navigation_drawer)).getHeaderView(0);
    }

    private static CharSequence title(ProviderActivity activity) {
        return ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle();
    }

    private static Drawable image(Activity activity, int id) {
        return ((ImageView) activity.findViewById(id)).getDrawable();
    }

    private static int fabIcon(ProviderActivity activity) {
        // mIcon is the fab's private field; when it is null, 0 is returned, which loaded treats as
        // "not ready".
        Drawable icon = ReflectionHelpers.getField(activity.fab, "mIcon");
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails at once if the last dialog was already dismissed, instead of reading its stale
        // text.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static MaterialShowcaseView showcase(Activity activity) {
        // The showcase is added to the decor view, so only the decor view's direct children are
        // searched; null means none is showing.
        ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < window.getChildCount(); i++)
            if (window.getChildAt(i) instanceof MaterialShowcaseView)
                return (MaterialShowcaseView) window.getChildAt(i);
        return null;
    }
}
