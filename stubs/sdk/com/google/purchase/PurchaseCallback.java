// Stand-in for the carrier SMS billing SDK's callback (repackaged under com.google.purchase; the SDK
// is not to be had). The SDK's PurchaseNotifier delivers actions through onAction/onFinish, which
// lead to the three hooks a caller overrides.
package com.google.purchase;

import java.util.HashMap;

public abstract class PurchaseCallback {
    public abstract void onBillingFinish(int code, HashMap<String, String> info);

    public abstract void onInitFinish(int code);

    public abstract void onAfterApply();

    public void onAction(int code) {
        onInitFinish(code);
    }

    public void onAction(int code, HashMap<String, String> info) {
        onBillingFinish(code, info);
    }

    public void onFinish() {
        onAfterApply();
    }
}
