package com.obvatec.pay;

/**
 * WeChat pay: the outcome PayEntryActivity reports once the order check answers.
 */
public class WxPay {
    /**
     * One method per outcome: paid, failed with a message, or cancelled.
     */
    public interface PayCallback {
        void onSuccess();

        void onFailure(String msg);

        void onCancel();
    }
}
