/*
 * Stand-in for the Play in-app billing helper (a billing service, not rebuilt here). It always
 * answers unpaid: setup succeeds, the inventory holds no purchase and the purchase flow fails.
 * Like the real helper it answers later, on the main thread.
 */
package com.au.cyvedex.guardian.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."), null);
            }
        });
    }

    /** No purchase activity is ever started, so no result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
