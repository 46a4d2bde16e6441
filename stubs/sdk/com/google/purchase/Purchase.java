// Stand-in for the carrier SMS billing SDK's Purchase (repackaged under com.google.purchase; the SDK
// is not to be had). There is no carrier here: every order is answered unpaid (NOT_PAID) on the
// main thread through the SDK's PurchaseNotifier, unless a test's own call set the next answer.
package com.google.purchase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.purchase.listeners.PurchaseNotifier;

import java.util.HashMap;

public class Purchase {
    public static final int INIT_OK = 100;
    public static final int INIT_NO_APP_INFO = 101;
    public static final int ORDER_OK = 102;
    public static final int ORDER_ALREADY_PAID = 104;
    public static final int ORDER_CANCELLED = 401;
    public static final int NOT_PAID = 403;

    private static final Purchase instance = new Purchase();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String appId;
    private String appKey;
    private int nextStatus = NOT_PAID;

    public static Purchase getInstance() {
        return instance;
    }

    public static String getReason(int code) {
        switch (code) {
            case ORDER_OK:
                return "order ok";
            case ORDER_ALREADY_PAID:
                return "already paid";
            case ORDER_CANCELLED:
                return "cancelled by user";
            case NOT_PAID:
                return "not paid: no carrier billing here";
            default:
                return "error " + code;
        }
    }

    // Test hook: the status the next order is answered with (NOT_PAID when no test set one).
    public void answerNextOrder(int status) {
        nextStatus = status;
    }

    public void setAppInfo(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public void init(Context context, final PurchaseCallback callback) {
        final int code = (appId == null || appKey == null) ? INIT_NO_APP_INFO : INIT_OK;
        handler.post(new Runnable() {
            public void run() {
                PurchaseNotifier.getInstance().setListener(callback);
                PurchaseNotifier.getInstance().dispatch(code);
            }
        });
    }

    public void order(Context context, final String payCode, String cpparam, final PurchaseCallback callback) {
        final int status = nextStatus;
        nextStatus = NOT_PAID;
        handler.post(new Runnable() {
            public void run() {
                HashMap<String, String> info = new HashMap<String, String>();
                info.put("Paycode", payCode);
                info.put("TradeID", status == ORDER_OK || status == ORDER_ALREADY_PAID ? "trade-" + payCode : "");
                info.put("Paymode", "sms");
                PurchaseNotifier.getInstance().setListener(callback);
                PurchaseNotifier.getInstance().dispatch(status, info);
                PurchaseNotifier.getInstance().dispatchFinish();
            }
        });
    }
}
