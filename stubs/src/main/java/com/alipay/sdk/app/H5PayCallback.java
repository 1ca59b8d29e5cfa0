// Stand-in for the Alipay SDK's callback that receives the result of an intercepted H5 pay address.
package com.alipay.sdk.app;

import com.alipay.sdk.j.a_2;

public interface H5PayCallback {
    void onPayResult(a_2 result);
}
