// Stand-in for the AliPay SDK wrapper (AliPay's own SDK is not to be had here). There is no AliPay
// cashier here: every payment is answered unpaid, on the main thread as the real cashier screen
// would. It never reports a payment as made.
package com.lanreLio.PayAgents.AliPay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AliPayLoader {
    public static boolean init(Activity activity) {
        return activity != null;
    }

    public static void pay(Activity activity, int payId, int payPrice, String subject, String body,
            String userData, final AliPayCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onFail("unpaid: no AliPay here");
            }
        });
    }
}
