/*
 * Drives one store's version-3 billing service in a fixed order. startSetup binds the service and
 * sets setupDone only when in-app billing is supported; queries or purchase results before that
 * throw. Only one async operation may run at a time: flagStartAsync throws while another is
 * marked, and flagEndAsync clears the mark when an inventory query, a purchase result or a consume
 * ends. Once disposed is set, the checks throw and late callbacks are dropped. Failures come back
 * as BillingResult codes, either the store's own (0 to 8) or the helper's negative ones.
 */
package com.welmenex.irib.billing.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.welmenex.irib.billing.iab.PaymentOption.PaymentType;

import ir.privavik.MarketInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to a store's in-app billing service (API version 3): binds it, checks support, queries
 * SKU details and turns the buy screen's result into a Purchase. IabActivity launches the buy
 * intent and disposes the helper; ConsumeTask consumes.
 */
public final class BillingHelper {
    /**
     * Split on '/', this gives nine entries whose index equals the store code they describe, as
     * getResponseDesc reads them.
     */
    private static final String[] RESPONSE_DESCS = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
            + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");

    public Context context;
    /** Index of the store in MarketInfo.packageNames and MarketInfo.bindActions. */
    private final int market;
    /**
     * Null until the bind connects and again after a disconnect; ConsumeTask calls it directly.
     */
    public IInAppBillingService service;
    public ServiceConnection serviceConnection;
    /**
     * True only after the in-app support check answered 0.
     */
    public boolean setupDone;
    public boolean disposed;
    public boolean subscriptionsSupported;
    /**
     * asyncInProgress and asyncOperation form the one-operation-at-a-time guard; asyncOperation
     * names the running operation for the error message.
     */
    private boolean asyncInProgress;
    private String asyncOperation = "";
    /**
     * handleActivityResult matches this against the request code the buy screen returns with.
     */
    public int requestCode;
    public BillingListener purchaseListener;
    public String purchasingItemType;

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result, PaymentType type);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv, PaymentType type);
    }

    public interface BillingListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);

        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public BillingHelper(Context context, int market) {
        // Keeps the application context rather than the given one, so the helper does not hold an
        // activity.
        this.context = context.getApplicationContext();
        this.market = market;
    }

    /**
     * Binds the store's billing service; the listener hears whether in-app billing is supported.
     * A store that is not installed answers BILLING_UNAVAILABLE without a bind.
     */
    public void startSetup(final OnSetupFinishedListener listener, final PaymentType type) {
        checkNotDisposed();
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, so the listener is not
                // called.
                if (disposed) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                BillingResult result;
                try {
                    int response = service.isBillingSupported(3, context.getPackageName(), "inapp");
                    if (response != 0) {
                        result = new BillingResult(response, "Error checking for billing v3 support.");
                    } else {
                        // Subscriptions are checked only once in-app billing is supported; a
                        // failed check leaves them unsupported without failing setup.
                        subscriptionsSupported = service.isBillingSupported(3, context.getPackageName(), "subs") == 0;
                        setupDone = true;
                        result = new BillingResult(0, "Setup successful.");
                    }
                } catch (RemoteException e) {
                    // -1001 is the helper's code for a failed remote call, used the same way in
                    // queries and consumes.
                    result = new BillingResult(-1001, "RemoteException while setting up in-app billing.");
                }
                listener.onSetupFinished(result, type);
            }
        };
        Intent intent = new Intent(MarketInfo.bindActions[market]).setPackage(MarketInfo.packageNames[market]);
        // With no matching service, the listener is called at once, before startSetup returns,
        // with code 3 (billing unavailable).
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            listener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."), type);
        } else {
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Asks the store for the details of the given SKUs on a worker thread; the listener is called
     * on the calling thread.
     */
    public void queryInventoryAsync(final List<String> skus, final QueryInventoryFinishedListener listener, final PaymentType type) {
        // The Handler binds to the calling thread's Looper, which is where the listener later
        // runs, so that thread needs a Looper.
        final Handler handler = new Handler();
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // Throws if another operation is marked, e.g. a second query started before the first has
        // finished.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                Inventory inv = new Inventory();
                try {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
                    Bundle details = service.getSkuDetails(3, context.getPackageName(), "inapp", query);
                    int response = getResponseCodeFromBundle(details);
                    if (response != 0) {
                        result = new BillingResult(response, "Error refreshing inventory (querying prices of items).");
                    } else {
                        for (String json : details.getStringArrayList("DETAILS_LIST")) {
                            // Each entry is kept as raw JSON, keyed by its productId. A JSON error
                            // turns the whole result into -1002, and the inventory is still passed
                            // as far as it got filled.
                            inv.skuDetails.put(new JSONObject(json).getString("productId"), json);
                        }
                        result = new BillingResult(0, "Inventory refresh successful.");
                    }
                } catch (RemoteException e) {
                    result = new BillingResult(-1001, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new BillingResult(-1002, "Error parsing JSON response while refreshing inventory.");
                }
                final BillingResult done = result;
                final Inventory found = inv;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The mark is cleared on the listener's thread whether or not the helper
                        // was disposed meanwhile.
                        flagEndAsync();
                        if (!disposed) listener.onQueryInventoryFinished(done, found, type);
                    }
                });
            }
        }).start();
    }

    /**
     * Takes the buy screen's result for the request code of the running purchase flow and passes
     * it to the purchase listener. Returns false for other request codes.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code returns before any check, so callers can pass every activity
        // result here.
        if (requestCode != this.requestCode) return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        flagEndAsync();
        BillingResult result;
        Purchase purchase = null;
        // The cases, in order: no data gives -1002; RESULT_OK with code 0 parses the purchase;
        // RESULT_OK with another code passes that code on, e.g. 7 for an item already owned;
        // RESULT_CANCELED gives -1005; any other result code gives -1006.
        if (data == null) {
            result = new BillingResult(-1002, "Null data in IAB result");
        } else {
            int response = getResponseCodeFromBundle(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == Activity.RESULT_OK && response == 0) {
                try {
                    // An OK result with no purchase data is treated as a parse failure (-1002).
                    if (purchaseData == null) throw new JSONException("No INAPP_PURCHASE_DATA");
                    purchase = new Purchase(purchaseData);
                    result = new BillingResult(0, "Success");
                } catch (JSONException e) {
                    result = new BillingResult(-1002, "Failed to parse purchase data.");
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new BillingResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new BillingResult(-1005, "User canceled.");
            } else {
                result = new BillingResult(-1006, "Unknown purchase response.");
            }
        }
        if (purchaseListener != null) {
            purchaseListener.onPurchaseFinished(result, purchase);
        }
        return true;
    }

    /** A missing RESPONSE_CODE means OK, as the store sends it. */
    public static int getResponseCodeFromBundle(Bundle bundle) {
        // The value is read as a Number, so both Integer and Long codes work.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        return code == null ? 0 : ((Number) code).intValue();
    }

    public static String getResponseDesc(int code) {
        // Codes outside 0 to 8 read as unknown, e.g. -1005 gives "-1005:Unknown".
        return code >= 0 && code < RESPONSE_DESCS.length ? RESPONSE_DESCS[code] : code + ":Unknown";
    }

    public void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("BillingHelper was disposed of, so it cannot be used.");
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) throw new IllegalStateException("Billing helper is not set up. Can't perform operation: " + operation);
    }

    public void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }
}
