/*
 * Runs the purchase screen: it fetches payment options from the server, then either opens a
 * non-store option's url or sets up the chosen store's billing, lists the products that fit the
 * requested provider or credit, and buys one. Each stage continues from a callback: onResponse for
 * server tasks 18 (options) and 30 (products), onSetupFinished after store setup,
 * inventoryListener after the inventory query, and onPurchaseFinished after the buy screen's
 * result passes through onActivityResult. A verify task and a consume follow. The one list view
 * shows payment options first and products later, and onItemClick tells them apart by item type.
 * The market, helper, products and purchase fields carry state between these callbacks, so a
 * purchase needs a tapped store option whose setup succeeded.
 */
package com.welmenex.irib.billing;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmenex.irib.billing.iab.BillingHelper;
import com.welmenex.irib.billing.iab.BillingResult;
import com.welmenex.irib.billing.iab.ConsumeTask;
import com.welmenex.irib.billing.iab.Inventory;
import com.welmenex.irib.billing.iab.PaymentOption;
import com.welmenex.irib.billing.iab.PaymentOption.PaymentType;
import com.welmenex.irib.billing.iab.Product;
import com.welmenex.irib.billing.iab.Purchase;
import com.welmenex.irib.market.PurchaseLauncher;
import com.welmenex.irib.network.ApiTask;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IabActivity extends BetterActivity implements BillingHelper.OnSetupFinishedListener, BillingHelper.BillingListener, ApiTask.ApiTaskListener, AdapterView.OnItemClickListener {
    /** The stores by their index in MarketInfo.packageNames, and the server's verify task of each. */
    static final PaymentType[] MARKETS = {PaymentType.BAZAAR, PaymentType.GOOGLE, PaymentType.MYKET, PaymentType.IRANCELL};
    static final int[] VERIFY_TASKS = {21, 19, 31, 23};
    /** The providerID extra: a provider, 0 for the full subscription, -1 for credit. */
    int providerId;
    /** The productID extra: a product bought on its own, else 0. */
    int productId;
    /**
     * Index of the tapped store in MARKETS and VERIFY_TASKS, or -1 when the tapped option is not a
     * store; set in onItemClick.
     */
    int market;
    /**
     * Store type of the tapped option, passed to setup and to the inventory query.
     */
    PaymentType paymentType;
    /**
     * Products from task 30 after filtering by type; the product list shows these, not the
     * inventory contents.
     */
    List<Product> products;
    /**
     * The paid purchase, held from onPurchaseFinished until the server's verify answer leads to
     * its consume.
     */
    Purchase purchase;
    ListView listView;
    TextView messageView;
    /**
     * User id and provider id joined by a colon, sent to the store as the purchase payload.
     */
    public String pendingPayload;

    /**
     * Built anew on each store tap in onItemClick and released in onDestroy.
     */
    public BillingHelper helper;
    public ProgressDialog progressDialog;
    public boolean setupDone;
    /**
     * Result of setup; consumePurchase and launchPurchaseFlow do nothing with the store while it
     * is false.
     */
    public boolean billingAvailable;
    Inventory inventory;

    @Override
    public void onSetupFinished(final BillingResult result, PaymentType type) {
        setupDone = true;
        billingAvailable = result.isSuccess();
        if (billingAvailable) {
            // Setup worked, so server task 30 is asked for the product list; request adds the id
            // param.
            request(30, new HashMap<String, String>());
        } else {
            showResult(getString(R.string.iab_unavailable), RESULT_CANCELED);
        }
    }

    /**
     * Closes the progress dialog if one is set, then shows the products or an error; this is where
     * the list switches from payment options to products.
     */
    public void dismissProgress(final boolean success, final PaymentType type) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (success) {
            listView.setAdapter(new ProductAdapter(this, products));
        } else {
            showResult(getString(R.string.iab_error), RESULT_CANCELED);
        }
    }

    /**
     * Inventory query callback; on success the SKU keys of the returned details are saved through
     * PurchaseLauncher before the products are shown.
     */
    public BillingHelper.QueryInventoryFinishedListener inventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        @Override
        public final void onQueryInventoryFinished(BillingResult result, Inventory inv, PaymentType type) {
            // True only when the query failed.
            if ((!result.isSuccess() ? 1 : 0) != 0) {
                new StringBuilder("Failed to query inventory: ").append(result);
                inventory = inv;
                if (inventory != null) {
                    inventory.toString();
                }
                dismissProgress(false, type);
            } else {
                inventory = inv;
                inventory.toString();
                // Keys of skuDetails are the SKUs the store returned details for.
                List<String> serviceIds = new ArrayList<String>(inv.skuDetails.keySet());
                PurchaseLauncher.saveServiceIds(IabActivity.this, serviceIds);
                dismissProgress(true, type);
            }
        }
    };

    /**
     * Consumes one purchase off the calling thread: after the helper's disposed and setup checks,
     * flagStartAsync marks the consume as running and a ConsumeTask runs on a new thread. The
     * no-argument Handler binds to the calling thread's Looper, so the caller's thread must have
     * one. Nothing happens when billing is unavailable.
     */
    public final void consumePurchase(final Purchase purchase) {
        if (billingAvailable) {
            BillingHelper helper = this.helper;
            helper.checkNotDisposed();
            helper.checkSetupDone("consume");
            List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(purchase);
            Handler handler = new Handler();
            helper.flagStartAsync("consume");
            new Thread(new ConsumeTask(helper, purchases, handler)).start();
        }
    }

    /**
     * Opens the store's buy screen for an in-app SKU with the given payload. Each failure goes to
     * listener.onPurchaseFinished with a null purchase; true means the flow got past the helper
     * checks, false means billing was unavailable or an exception escaped.
     */
    public final boolean launchPurchaseFlow(final BillingHelper.BillingListener listener, final String sku, final String payload) {
        if (billingAvailable) {
            try {
                BillingHelper helper = this.helper;
                helper.checkNotDisposed();
                helper.checkSetupDone("launchPurchaseFlow");
                helper.flagStartAsync("launchPurchaseFlow");
                if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
                    BillingResult result = new BillingResult(-1009, "Subscriptions are not available.");
                    helper.flagEndAsync();
                    if (listener != null) {
                        listener.onPurchaseFinished(result, null);
                    }
                } else {
                    try {
                        new StringBuilder("Constructing buy intent for ").append(sku).append(", item type: ")
                                .append("inapp");
                        Bundle buyIntent = helper.service.getBuyIntent(3, helper.context.getPackageName(), sku, "inapp", payload);
                        // A nonzero code means the store would not build the buy intent; it
                        // becomes the failure's response code.
                        int response = BillingHelper.getResponseCodeFromBundle(buyIntent);
                        if (response != 0) {
                            new StringBuilder("Unable to buy item, Error response: ").append(BillingHelper.getResponseDesc(response));
                            helper.flagEndAsync();
                            BillingResult result = new BillingResult(response, "Unable to buy item");
                            if (listener != null) {
                                listener.onPurchaseFinished(result, null);
                            }
                        } else {
                            PendingIntent pendingIntent = (PendingIntent) buyIntent.getParcelable("BUY_INTENT");
                            new StringBuilder("Launching buy intent for ").append(sku).append(". Request code: 0");
                            // Request code, listener and item type are stored on the helper for
                            // the later onActivityResult.
                            helper.requestCode = 0;
                            helper.purchaseListener = listener;
                            helper.purchasingItemType = "inapp";
                            // The store's answer comes back to onActivityResult with request code
                            // 0.
                            startIntentSenderForResult(pendingIntent.getIntentSender(), 0, new Intent(), 0, 0, 0);
                        }
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        helper.flagEndAsync();
                        BillingResult result = new BillingResult(-1004, "Failed to send intent.");
                        if (listener != null) {
                            listener.onPurchaseFinished(result, null);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        helper.flagEndAsync();
                        BillingResult result = new BillingResult(-1001, "Remote exception while starting purchase flow");
                        if (listener != null) {
                            listener.onPurchaseFinished(result, null);
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Billing never came up, so the failure is reported without touching the helper.
            BillingResult result = new BillingResult(-1008, "In-App Billing is not available.");
            if (listener != null) {
                listener.onPurchaseFinished(result, null);
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new StringBuilder("onActivityResult(").append(requestCode).append(",").append(resultCode).append(",").append(data);
        // The helper gets the buy screen's result first; only a result it does not handle goes to
        // super again.
        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iab);
        setTitle(R.string.iab_title);
        // A missing providerID means -1, credit; a missing productID means no single product.
        providerId = getIntent().getIntExtra("providerID", -1);
        productId = getIntent().getIntExtra("productID", 0);
        listView = (ListView) findViewById(R.id.iab_list);
        messageView = (TextView) findViewById(R.id.iab_message);
        listView.setOnItemClickListener(this);
        // Task 18 fetches the payment options for this provider.
        request(18, new HashMap<String, String>());
    }

    /** Sends the request with the provider id (0 the full subscription, -1 credit) and the login. */
    void request(int index, HashMap<String, String> params) {
        // Changes the caller's map in place; any earlier id key is replaced.
        params.put("id", String.valueOf(providerId));
        new ApiTask(this, ProfileHelper.addAuthParams(this, params), index, this, true).request(getActivityName(), false, 0);
    }

    void showResult(String message, int resultCode) {
        messageView.setText(message);
        setResult(resultCode);
    }

    /** A payment option: a store sets up its billing; a bank opens the server's payment page. A product: buy it. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Product) {
            // Example: user 42 buying credit gives payload "42:-1".
            pendingPayload = ProfileHelper.getUserId(this) + ":" + providerId;
            launchPurchaseFlow(this, ((Product) item).sku, pendingPayload);
            return;
        }
        PaymentOption option = (PaymentOption) item;
        // Position in MARKETS, e.g. MYKET gives 2; BANK and TCI are not in MARKETS and give -1.
        market = Arrays.asList(MARKETS).indexOf(option.type);
        if (market >= 0) {
            paymentType = option.type;
            // The market index picks the store the helper works with; setup answers in
            // onSetupFinished.
            helper = new BillingHelper(this, market);
            helper.startSetup(this, option.type);
        } else if (option.url != null && !option.url.isEmpty()) {
            // A non-store option opens its url with ACTION_VIEW; an option with an empty or null
            // url does nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(option.url)));
        }
    }

    @Override
    public void onResponse(int index, JSONObject response) {
        try {
            if (index == 18) {
                List<PaymentOption> options = new ArrayList<PaymentOption>();
                JSONArray methods = response.getJSONArray("list");
                for (int i = 0; i < methods.length(); i++) {
                    options.add(new PaymentOption(methods.getJSONObject(i)));
                }
                listView.setAdapter(new PaymentOptionAdapter(this, options));
            } else if (index == 30) {
                products = new ArrayList<Product>();
                List<String> skus = new ArrayList<String>();
                JSONArray list = response.getJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    // Credit is bought with credit SKUs, a provider with subscription SKUs.
                    Product product = new Product(list.getJSONObject(i));
                    // Example: providerId 0 keeps only "sub" products, providerId -1 only "credit"
                    // ones.
                    if (product.type.equals(providerId < 0 ? "credit" : "sub")) {
                        products.add(product);
                        skus.add(product.sku);
                    }
                }
                // The helper exists here because task 30 is only requested after the tapped
                // store's setup succeeded.
                helper.queryInventoryAsync(skus, inventoryListener, paymentType);
            } else {
                // The server has verified the purchase: the store may now consume it.
                consumePurchase(purchase);
            }
        } catch (JSONException e) {
            // Malformed JSON is handled like a network failure of that task.
            handleNetworkError(index, true);
        }
    }

    /** An unverified purchase (the server answered status false) ends not paid. */
    @Override
    public boolean handleNetworkError(int index, boolean hasConnection) {
        // Tasks 18 and 30 show a generic error; any other index is a verify task, so the message
        // says not paid.
        showResult(getString(index == 18 || index == 30 ? R.string.iab_error : R.string.iab_not_paid), RESULT_CANCELED);
        return false;
    }

    @Override
    public boolean handleNoInternet(int index) {
        return handleNetworkError(index, false);
    }

    /** A paid purchase goes to the server's verification for its store: credit, a product or a provider. */
    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
        if (!result.isSuccess()) {
            showResult(getString(R.string.iab_not_paid), RESULT_CANCELED);
            return;
        }
        // Kept for the consume that follows a successful verify.
        this.purchase = purchase;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sku", purchase.sku);
        params.put("purchasetoken", purchase.token);
        params.put("payload", purchase.developerPayload);
        if (productId > 0)
            params.put("product", String.valueOf(productId));
        // Credit uses the store's task from VERIFY_TASKS, a provider the next one: GOOGLE gives 19
        // for credit and 20 for a provider.
        request(VERIFY_TASKS[market] + (providerId < 0 ? 0 : 1), params);
    }

    @Override
    public void onConsumeFinished(Purchase purchase, BillingResult result) {
        // The result is RESULT_OK in both cases; a failed consume shows the result's own message.
        showResult(result.isSuccess() ? getString(R.string.iab_paid) : result.message, RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.helper != null) {
            // Release the billing service binding and mark the helper as disposed
            BillingHelper helper = this.helper;
            helper.setupDone = false;
            try {
                if (helper.serviceConnection != null && helper.context != null) {
                    // unbindService throws IllegalArgumentException for a connection that is not
                    // bound; that case is only logged.
                    helper.context.unbindService(helper.serviceConnection);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            helper.disposed = true;
            helper.context = null;
            helper.serviceConnection = null;
            helper.service = null;
            helper.purchaseListener = null;
        }
        this.helper = null;
    }
}
