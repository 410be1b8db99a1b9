package com.welmenex.irib.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.welmenex.irib.billing.IabActivity;

import java.util.HashSet;
import java.util.List;

/**
 * Opens the purchase screen (IabActivity) for credit, a product or a provider's subscription; its
 * result comes back to the caller's onActivityResult with the given request code.
 */
public final class PurchaseLauncher {
    /** The providerID extra for a credit purchase; 0 is the full subscription. */
    private static final int CREDIT = -1;

    public static void startCreditPurchase(Activity activity, int requestCode) {
        startProviderPurchase(activity, CREDIT, requestCode);
    }

    public static void startProviderPurchase(Activity activity, int providerId, int requestCode) {
        Intent intent = new Intent(activity, IabActivity.class);
        intent.putExtra("providerID", providerId);
        activity.startActivityForResult(intent, requestCode);
    }

    /** One product, paid for like credit: the verification carries the product, which it makes owned. */
    public static void startProductPurchase(Activity activity, int productId, int requestCode) {
        Intent intent = new Intent(activity, IabActivity.class);
        intent.putExtra("providerID", CREDIT);
        intent.putExtra("productID", productId);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Keeps the SKUs the store last offered. */
    public static void saveServiceIds(Context context, List<String> serviceIds) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("iab_service_ids", new HashSet<String>(serviceIds)).apply();
    }
}
