/*
 * Consumes each purchase in turn on whatever thread runs this task and collects one result per
 * purchase. It then posts the results to the handler's thread, where the helper's async mark is
 * cleared and the listener hears of each purchase together with its result.
 */
package com.welmenex.irib.billing.iab;

import android.os.Handler;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Consumes purchases through the helper's billing service on a worker thread, then, on the
 * handler's thread, ends the helper's async operation and tells its purchase listener.
 */
public final class ConsumeTask implements Runnable {
    private final BillingHelper helper;
    private final List<Purchase> purchases;
    private final Handler handler;

    public ConsumeTask(BillingHelper helper, List<Purchase> purchases, Handler handler) {
        this.helper = helper;
        this.purchases = purchases;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Results stay in purchase order, so index i pairs each purchase with its own result.
        final List<BillingResult> results = new ArrayList<BillingResult>();
        for (Purchase purchase : purchases) {
            try {
                // A nonzero store code becomes the result rather than an exception.
                int response = helper.service.consumePurchase(3, helper.context.getPackageName(), purchase.token);
                results.add(new BillingResult(response, (response == 0 ? "Successful consume of sku " : "Error consuming sku ") + purchase.sku));
            } catch (RemoteException e) {
                results.add(new BillingResult(-1001, "Remote exception while consuming sku " + purchase.sku));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The mark is cleared even when the helper was disposed; only the listener calls
                // are skipped then.
                helper.flagEndAsync();
                for (int i = 0; i < purchases.size(); i++) {
                    if (!helper.disposed && helper.purchaseListener != null) {
                        helper.purchaseListener.onConsumeFinished(purchases.get(i), results.get(i));
                    }
                }
            }
        });
    }
}
