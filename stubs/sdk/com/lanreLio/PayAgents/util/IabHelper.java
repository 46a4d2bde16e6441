// Stand-in for Google Play in-app billing v3's IabHelper (the sample helper copied into the agent's
// package). There is no Play Store here: setup succeeds, the inventory is empty, a purchase flow
// waits for the host's activity result for its request code and answers unpaid (cancelled when
// the person backed out), never bought. Only the members GooglePlayAgent calls.
package com.lanreLio.PayAgents.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * Ignores both arguments, while the library's IabHelper keeps the key to check purchase
     * signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    /**
     * Reports success without binding to Play's billing service, which the library's startSetup
     * binds first.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final OnQueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        handler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
            }
        });
    }

    /**
     * Opens no screen, while the library's helper starts Play's purchase screen for this request
     * code.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) throws IabAsyncInProgressException {
        if (purchaseListener != null) {
            throw new IabAsyncInProgressException("Can't start launchPurchaseFlow because another async operation is in progress.");
        }
        if (debug) {
            Log.d("IabHelper", "Launching buy flow for " + sku + " (stand-in: no Play Store)");
        }
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // The library's helper reads the purchase from data on RESULT_OK; here every result ends
        // unpaid.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Not paid."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        handler.post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku."));
            }
        });
    }

    public void dispose() {
        purchaseListener = null;
    }
}
