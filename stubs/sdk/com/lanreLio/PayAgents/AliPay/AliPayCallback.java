// Stand-in for the AliPay SDK wrapper's result callback (the wrapper is not in the tree).
package com.lanreLio.PayAgents.AliPay;

public interface AliPayCallback {
    void onSuccess(String orderId);

    void onFail(String errMsg);

    void onCancel(String orderId);
}
