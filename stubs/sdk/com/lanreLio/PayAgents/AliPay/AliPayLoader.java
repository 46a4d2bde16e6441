// Stand-in for the AliPay SDK wrapper (AliPay's own SDK is not to be had here). It answers every
// payment unpaid, on the main thread as the real cashier screen would; a test may ask for the next
// answer to be a cancel instead. It never reports a payment as made.
package com.lanreLio.PayAgents.AliPay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AliPayLoader {
    private static boolean cancelNext;

    public static boolean init(Activity activity) {
        return activity != null;
    }

    // Test hook: the person closes the next cashier screen without paying.
    public static void cancelNextPayment() {
        cancelNext = true;
    }

    public static void pay(Activity activity, final int payId, int payPrice, String subject, String body,
            String userData, final AliPayCallback callback) {
        final boolean cancel = cancelNext;
        cancelNext = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (cancel) {
                    callback.onCancel("order-" + payId);
                } else {
                    callback.onFail("unpaid: no AliPay here");
                }
            }
        });
    }
}
