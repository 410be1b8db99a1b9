package com.welmenex.irib.billing;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.welmenex.irib.billing.iab.BillingHelper;
import com.welmenex.irib.billing.iab.BillingResult;
import com.welmenex.irib.billing.iab.ConsumeTask;
import com.welmenex.irib.billing.iab.Inventory;
import com.welmenex.irib.billing.iab.PaymentOption.PaymentType;
import com.welmenex.irib.billing.iab.Purchase;
import com.welmenex.irib.market.PurchaseLauncher;

import ir.privavik.BetterActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity for in-app billing. Purchases and consumes run only after setup has reported
 * success through billingAvailable.
 */
public class IabActivity extends BetterActivity implements BillingHelper.OnSetupFinishedListener {
    public String pendingPayload;

    public BillingHelper helper;
    public ProgressDialog progressDialog;
    public boolean setupDone;
    public boolean billingAvailable;
    Inventory inventory;

    @Override
    public void onSetupFinished(final BillingResult result, PaymentType type) {
        // setupDone becomes true even when setup failed. Callers must check billingAvailable,
        // which alone records success.
        setupDone = true;
        billingAvailable = result.isSuccess();
    }

    public void dismissProgress(final boolean success, final PaymentType type) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * On failure, inventory still takes inv, which may be null, and progress closes with false.
     * The success branch assumes inv is non-null.
     */
    public BillingHelper.QueryInventoryFinishedListener inventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        @Override
        public final void onQueryInventoryFinished(BillingResult result, Inventory inv, PaymentType type) {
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
                // Only the SKU keys of the queried details are saved, copied into a fresh list.
                List<String> serviceIds = new ArrayList<String>(inv.skuDetails.keySet());
                PurchaseLauncher.saveServiceIds(IabActivity.this, serviceIds);
                dismissProgress(true, type);
            }
        }
    };

    /**
     * Does nothing, and calls no listener, when billing is unavailable. The helper checks run
     * before the async flag is set.
     */
    public final void consumePurchase(final Purchase purchase) {
        if (billingAvailable) {
            BillingHelper helper = this.helper;
            helper.checkNotDisposed();
            helper.checkSetupDone("consume");
            List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(purchase);
            // A Handler built with no Looper argument binds to the calling thread, so this must
            // run on a thread that has a Looper. It is handed to the worker thread.
            Handler handler = new Handler();
            helper.flagStartAsync("consume");
            new Thread(new ConsumeTask(helper, purchases, handler)).start();
        }
    }

    /**
     * Returns true when the buy intent was launched or a billing error went to the listener.
     * Returns false when billing is unavailable, or when an exception escapes and the listener is
     * not called. listener may be null.
     */
    public final boolean launchPurchaseFlow(final BillingHelper.BillingListener listener, final String sku, final String payload) {
        if (billingAvailable) {
            try {
                BillingHelper helper = this.helper;
                helper.checkNotDisposed();
                helper.checkSetupDone("launchPurchaseFlow");
                // Every error path below calls flagEndAsync. On the launch path the flag stays set
                // after this method returns.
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
                        // Asks the service, at API version 3, for a buy intent for an "inapp"
                        // item, passing payload through.
                        Bundle buyIntent = helper.service.getBuyIntent(3, helper.context.getPackageName(), sku, "inapp", payload);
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
                            // This must equal the request code passed to
                            // startIntentSenderForResult below. The listener and item type are
                            // kept on the helper for when the result comes back.
                            helper.requestCode = 0;
                            helper.purchaseListener = listener;
                            helper.purchasingItemType = "inapp";
                            // If the bundle has no BUY_INTENT, this line throws. The outer catch
                            // then returns false without calling the listener.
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
        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is marked not set up first, then unbound, then stripped of its context,
        // connection, service and listener. This way a disposed helper holds no reference to this
        // activity.
        if (this.helper != null) {
            // Release the billing service binding and mark the helper as disposed
            BillingHelper helper = this.helper;
            helper.setupDone = false;
            try {
                // unbindService throws IllegalArgumentException when the connection is not bound.
                // It is caught so teardown still completes.
                if (helper.serviceConnection != null && helper.context != null) {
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
