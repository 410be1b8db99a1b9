/*
 * End-to-end Robolectric tests of buying through IabActivity against a live server. Each test logs
 * in through ProfileTask and saves the session, then opens IabActivity and waits for its option
 * list. chooseStore registers InAppBillingService as the chosen store so the app's bind reaches
 * it, and then opens that store's products. InAppBillingService.setPaid decides whether the store
 * charges; paid flows tell the server the token is paid and feed the store's result intent into
 * onActivityResult. Outcomes are read from the iab_message text, the activity's result code and
 * consumePurchase's return value.
 */
package com.welmenex.irib.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.welmenex.irib.Await;
import com.welmenex.irib.billing.iab.PaymentOption;
import com.welmenex.irib.billing.iab.Product;
import com.welmenex.irib.market.product.ProductActivity;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.irib.network.ProfileTask;
import com.welmenex.irib.player.FullscreenPlayerActivity;
import com.welmenex.irib.profile.ProfileActivity;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.MarketInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The binder of the store most recently set up by chooseStore, which a test uses after a flow
     * to ask whether a purchase is still held.
     */
    private IInAppBillingService store;

    @After
    public void answerUnpaid() {
        // setPaid is static and outlives a test, so each test starts unpaid.
        InAppBillingService.setPaid(false);
    }

    @Test
    public void buyFabOpensThePurchaseScreenWithTheServersOptions() {
        logIn("test@example.com", false);
        ProviderActivity provider = Robolectric.buildActivity(ProviderActivity.class,
                new Intent(app, ProviderActivity.class).putExtra("providerID", 43629)).setup().get();
        View fab = provider.findViewById(R.id.provider_info_btn);
        // Waits until the loaded provider has made itself the fab's click listener; an earlier
        // click would not reach it.
        Await.until(() -> shadowOf(fab).getOnClickListener() == provider);
        fab.performClick();

        ShadowActivity.IntentForResult started = shadowOf(provider).getNextStartedActivityForResult();
        // The provider purchase uses request code 101; the profile's credit button uses 100.
        assertEquals(101, started.requestCode);
        assertEquals(43629, started.intent.getIntExtra("providerID", 0));
        IabActivity iab = open(started.intent);
        ListAdapter options = list(iab).getAdapter();
        // The options come from the server: bank card first, then Bazaar and Myket.
        assertEquals(3, options.getCount());
        assertEquals("Bank card", ((PaymentOption) options.getItem(0)).title);
        assertEquals(PaymentOption.PaymentType.BAZAAR, ((PaymentOption) options.getItem(1)).type);
        assertEquals(PaymentOption.PaymentType.MYKET, ((PaymentOption) options.getItem(2)).type);
    }

    /** The profile's credit button opens the screen for credit, which offers the credit SKUs only. */
    @Test
    public void creditButtonOpensThePurchaseScreenForCredit() {
        logIn("test@example.com", false);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)
                .putExtra("initialProfilePage", ProfileHelper.ProfilePage.PAGE_PROFILE)).setup().get();
        // The credit button exists only once the profile page has been loaded.
        Await.until(() -> profile.findViewById(R.id.profile_credit_btn) != null);
        profile.findViewById(R.id.profile_credit_btn).performClick();

        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        IabActivity iab = open(started.intent);
        assertEquals(3, list(iab).getAdapter().getCount());
        // Store index 0 is Bazaar in MarketInfo; after this the list shows the SKUs instead of
        // payment options.
        chooseStore(iab, 0);
        ListAdapter products = list(iab).getAdapter();
        assertEquals(2, products.getCount());
        assertEquals("credit_20000", ((Product) products.getItem(0)).sku);
        assertEquals("credit_50000", ((Product) products.getItem(1)).sku);
    }

    @Test
    public void purchaseEndsUnpaid() {
        logIn("test@example.com", false);
        IabActivity iab = open(providerPurchase());
        chooseStore(iab, 0);
        // With the store unpaid, clicking the first product ends the flow without the store's buy
        // screen being started.
        click(iab, 0);
        assertEquals(app.getString(R.string.iab_not_paid), message(iab));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(iab).getResultCode());
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }

    @Test
    public void paidPurchaseIsVerifiedAndConsumed() throws Exception {
        // The time in the address gives a new account each run, registered before logging in.
        logIn("buyer" + System.nanoTime() + "@example.com", true);
        InAppBillingService.setPaid(true);
        IabActivity iab = open(new Intent(app, IabActivity.class).putExtra("providerID", -1));
        // Store index 2 is Myket in MarketInfo; the second product is then bought.
        chooseStore(iab, 2);
        click(iab, 1);
        // The paid store's buy screen is started through the application, and its intent carries
        // the purchase JSON with the token.
        Intent bought = shadowOf(app).getNextStartedActivity();
        String token = new JSONObject(bought.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
        // The server must be told before onActivityResult, because verification happens during
        // that result's handling.
        tellServerPaid(token);

        iab.onActivityResult(0, Activity.RESULT_OK, bought);
        // Verification runs in the background, so the test waits for the message to appear.
        Await.until(() -> message(iab).length() > 0);
        assertEquals(app.getString(R.string.iab_paid), message(iab));
        assertEquals(Activity.RESULT_OK, shadowOf(iab).getResultCode());
        // The app already consumed the purchase, so consuming it again answers 8 here, while a
        // held purchase answers 0 (as in the next test).
        assertEquals("the store no longer holds it", 8, store.consumePurchase(3, app.getPackageName(), token));
    }

    /** The store charged, but the server did not confirm: not paid, and the purchase stays unconsumed. */
    @Test
    public void purchaseTheServerDoesNotVerifyIsNotConsumed() throws Exception {
        logIn("test@example.com", false);
        InAppBillingService.setPaid(true);
        IabActivity iab = open(providerPurchase());
        chooseStore(iab, 0);
        click(iab, 0);
        Intent bought = shadowOf(app).getNextStartedActivity();
        String token = new JSONObject(bought.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");

        // The server was never told about this token, so its verification fails.
        iab.onActivityResult(0, Activity.RESULT_OK, bought);
        Await.until(() -> message(iab).length() > 0);
        assertEquals(app.getString(R.string.iab_not_paid), message(iab));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(iab).getResultCode());
        assertEquals("the store still holds it", 0, store.consumePurchase(3, app.getPackageName(), token));
    }

    /** A cancelled buy screen ends not paid; a second flow while one runs is refused. */
    @Test
    public void cancelledOrOverlappingFlowsAreNotPaid() {
        logIn("test@example.com", false);
        InAppBillingService.setPaid(true);
        IabActivity iab = open(providerPurchase());
        chooseStore(iab, 0);
        click(iab, 0);
        // The first flow's buy screen starts; while its result is still pending, a second
        // launchPurchaseFlow is refused and leaves no message.
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertFalse(iab.launchPurchaseFlow(iab, "sub_3", "p"));
        assertEquals("", message(iab));

        // A cancelled result ends the pending flow as not paid.
        iab.onActivityResult(0, Activity.RESULT_CANCELED, new Intent());
        assertEquals(app.getString(R.string.iab_not_paid), message(iab));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(iab).getResultCode());
    }

    /** The bank card option opens the bank's payment page, which says the payment was not made. */
    @Test
    public void bankCardOpensThePaymentPage() throws Exception {
        logIn("test@example.com", false);
        IabActivity iab = open(providerPurchase());
        // No store is chosen, so position 0 is still the bank card option. It starts an
        // ACTION_VIEW intent from the screen itself.
        click(iab, 0);
        Intent page = shadowOf(iab).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Fetches the payment page directly and checks its body text.
        HttpURLConnection get = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        assertEquals(200, get.getResponseCode());
        assertTrue(new String(get.getInputStream().readAllBytes(), "UTF-8").contains("The payment was not made."));
    }

    /** "Buy this product": unpaid it stays not owned; paid it is owned and PLAY lists its files. */
    @Test
    public void buyingThisProductMakesItOwnedOnlyWhenPaid() throws Exception {
        logIn("buyer" + System.nanoTime() + "@example.com", true);
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, new Intent(app, ProductActivity.class)
                .putExtra("productID", 1002).putExtra("productName", "name")).setup().get();
        // The pager gets its adapter only after the product has loaded.
        Await.until(() -> ((ViewPager) product.findViewById(R.id.pager)).getAdapter() != null);
        // PLAY on a product not yet owned shows the purchase options fragment.
        product.findViewById(R.id.product_play_btn).performClick();
        // Runs an unpaid round and then a paid round on the same product screen.
        for (boolean paid : new boolean[]{false, true}) {
            Await.until(() -> purchaseOptions(product) != null);
            purchaseOptions(product).getView().findViewById(R.id.purchase_single_btn_layout).performClick();
            ShadowActivity.IntentForResult started = shadowOf(product).getNextStartedActivityForResult();
            IabActivity iab = open(started.intent);
            // Set after the screen opens but before a product is clicked, which is when the store
            // reads it.
            InAppBillingService.setPaid(paid);
            chooseStore(iab, 0);
            click(iab, 0);
            if (paid) {
                Intent bought = shadowOf(app).getNextStartedActivity();
                tellServerPaid(new JSONObject(bought.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken"));
                iab.onActivityResult(0, Activity.RESULT_OK, bought);
                Await.until(() -> message(iab).length() > 0);
            }
            assertEquals(app.getString(paid ? R.string.iab_paid : R.string.iab_not_paid), message(iab));
            // back on the product, which is loaded again (its title comes back with it)
            product.setTitle("");
            // Delivers the purchase screen's result code to the product screen under the original
            // request.
            shadowOf(product).receiveResult(started.intent, shadowOf(iab).getResultCode(), null);
            Await.until(() -> product.getTitle().length() > 0);
            product.findViewById(R.id.product_play_btn).performClick();
            // Runs the work the click posted before checking for the fragment.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // After the unpaid round the options appear again; after the paid round they do not.
            assertEquals(!paid, purchaseOptions(product) != null);
        }
        // Once paid, PLAY opens a dialog listing the files; its first item must start the
        // fullscreen player.
        ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(files).performItemClick(0);
        assertEquals(FullscreenPlayerActivity.class.getName(), shadowOf(product).getNextStartedActivity().getComponent().getClassName());
    }

    /** Without the store's billing service installed, setup fails and nothing can be bought. */
    @Test
    public void storeWithoutBillingServiceCannotSell() {
        logIn("test@example.com", false);
        IabActivity iab = open(providerPurchase());
        // Position 1 is the Bazaar option, whose billing service was never registered, so setup
        // fails.
        list(iab).performItemClick(null, 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.iab_unavailable), message(iab));
        assertFalse(iab.billingAvailable);
        // With billing unavailable, a launch is refused.
        assertFalse(iab.launchPurchaseFlow(null, "sub_1", "p"));
    }

    private static Fragment purchaseOptions(ProductActivity product) {
        // The tag under which ProductActivity adds its purchase options fragment.
        return product.getSupportFragmentManager().findFragmentByTag("purchaseOptions");
    }

    private Intent providerPurchase() {
        return new Intent(app, IabActivity.class).putExtra("providerID", 43629);
    }

    private IabActivity open(Intent intent) {
        IabActivity iab = Robolectric.buildActivity(IabActivity.class, intent).setup().get();
        // The list gets its adapter only once the payment options have arrived.
        Await.until(() -> list(iab).getAdapter() != null);
        return iab;
    }

    /** Installs the billing stand-in as the store of this MarketInfo index, then picks that store's option. */
    private void chooseStore(IabActivity iab, int market) {
        // The shadow matches bind intents exactly, so this action and package must be the ones the
        // app binds with for this store.
        Intent bind = new Intent(MarketInfo.bindActions[market]).setPackage(MarketInfo.packageNames[market]);
        ComponentName name = new ComponentName(MarketInfo.packageNames[market], InAppBillingService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        try {
            // Without the intent filter the bind action would not resolve to the registered
            // service.
            shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(MarketInfo.bindActions[market]));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Each call binds a freshly created service and keeps its interface in store.
        store = IInAppBillingService.Stub.asInterface(Robolectric.setupService(InAppBillingService.class).onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, store.asBinder());
        ListAdapter options = list(iab).getAdapter();
        for (int i = 0; i < options.getCount(); i++) {
            // IabActivity.MARKETS maps the MarketInfo index to a payment type, and the option with
            // that type is clicked.
            if (((PaymentOption) options.getItem(i)).type == IabActivity.MARKETS[market]) click(iab, i);
        }
        // Waits until the list shows products instead of payment options.
        Await.until(() -> list(iab).getAdapter() instanceof ProductAdapter);
    }

    private static void click(IabActivity iab, int position) {
        list(iab).performItemClick(null, position, position);
        // Runs the work the item click posted on the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static ListView list(IabActivity iab) {
        return (ListView) iab.findViewById(R.id.iab_list);
    }

    private static String message(IabActivity iab) {
        return ((TextView) iab.findViewById(R.id.iab_message)).getText().toString();
    }

    /** Logs in as the app does (registering the account first when asked) and stores the session. */
    private void logIn(String email, boolean register) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", "secret");
        params.put("name", "Buyer");
        // Derived from the clock: a nanoTime ending in 1234567 gives "09121234567", and one ending
        // in 0000042 gives the shorter "091242".
        params.put("mobile", "0912" + System.nanoTime() % 10000000);
        params.put("birthyear", "1370");
        params.put("gender", "1");
        // Action 0 registers the account and action 1 logs in, with the email as the user name.
        if (register) profileAction(0, params);
        params.put("username", email);
        JSONObject user = profileAction(1, params);
        // commit writes at once, so the next screen finds the saved id and token.
        app.getSharedPreferences("user", 0).edit().putString("id", user.optJSONObject("user").optString("id"))
                .putString("token", user.optString("token")).commit();
    }

    private JSONObject profileAction(int index, Map<String, String> params) {
        // A one-element array lets the anonymous listener hand back its answer.
        JSONObject[] answer = new JSONObject[1];
        new ProfileTask(app, params, index, new ProfileTask.ProfileTaskListener() {
            @Override
            public void onSuccess(int i, JSONObject json) {
                answer[0] = json;
            }

            @Override
            public boolean handleFailure(int i) {
                // Any failed profile action fails the test.
                throw new AssertionError("profile action " + i + " failed");
            }

            @Override
            public void onLoginRequired() {
            }
        }).requestAction("PurchaseTest");
        // The answer arrives through the main looper, which Await keeps running.
        Await.until(() -> answer[0] != null);
        return answer[0];
    }

    /** The stand-in server's test-only switch: the next verification of this token succeeds. */
    private static void tellServerPaid(String token) throws Exception {
        // The token is URL-encoded because it is sent as a query parameter.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1/test/paid?token="
                + URLEncoder.encode(token, "UTF-8")).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The POST has an empty body; the token travels in the URL.
            out.write(new byte[0]);
        }
        // A 200 answer confirms the server accepted the token as paid.
        assertEquals(200, post.getResponseCode());
    }
}
