// Stand-in for the pay SDK's client com.obvatec.pay.PayClient (Alipay / WeChat checkout). Billing
// stand-in: no payment is made and every order answers unpaid. Only the members the app calls.
package com.obvatec.pay;

import android.app.Activity;

public class PayClient {

    public interface PayCallback {
        void onPaySuccess();

        void onPayError(String error);

        void onPayCancel();
    }

    public PayClient(Activity activity) {
    }

    public void setWxAppId(String appId) {
    }

    public void setAlipayAppId(String appId) {
    }

    public void payAlipay(PayOrder order, PayCallback callback) {
        callback.onPayError("未支付");
    }

    public void payWechat(PayOrder order, PayCallback callback) {
        callback.onPayError("未支付");
    }
}
