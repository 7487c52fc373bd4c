// Stand-in for the Bmob pay SDK's com.bmob.pay.tool.PayCallback (billing): only the members
// PayActivity calls. PayActivity answers it; without the Bmob pay app nothing is ever paid.
package com.bmob.pay.tool;

public interface PayCallback {
    void onSuccess();

    void onFailure(int code, String reason);
}
