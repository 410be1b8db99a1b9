/*
 * Stand-in for a store app's in-app billing service (the service BillingHelper binds). It knows
 * every SKU it is asked about and answers every purchase UNPAID (getBuyIntent answers
 * 1, user canceled). Only a test's own call, setPaid(true), makes it sell: then the buy intent
 * carries the buy screen's answer (RESPONSE_CODE 0 and INAPP_PURCHASE_DATA with a new token), to
 * be handed back as the activity result, and the token can be consumed once.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {
    private static boolean paid;
    /** Tokens bought and not yet consumed. */
    static final Set<String> owned = new HashSet<String>();

    /** For tests only. */
    public static void setPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<String>();
                // Each detail holds only productId. The store's answers also carry price, title
                // and description.
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    details.add(json("productId", sku));
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 0);
                answer.putStringArrayList("DETAILS_LIST", details);
                return answer;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", paid ? 0 : 1);
                if (paid) {
                    String token = UUID.randomUUID().toString();
                    owned.add(token);
                    Intent result = new Intent("com.android.vending.billing.PURCHASE")
                            .putExtra("RESPONSE_CODE", 0)
                            .putExtra("INAPP_PURCHASE_DATA", json("productId", sku, "purchaseToken", token,
                                    "developerPayload", developerPayload, "packageName", packageName))
                            .putExtra("INAPP_DATA_SIGNATURE", "");
                    answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, result,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                }
                return answer;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return owned.remove(purchaseToken) ? 0 : 8;
            }
        };
    }

    static String json(String... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put(keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o.toString();
    }
}
