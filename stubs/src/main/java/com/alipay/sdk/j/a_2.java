// Stand-in for the Alipay SDK's H5 pay result: a() is the return URL ("" when none), b() the result status.
package com.alipay.sdk.j;

public class a_2 {
    private final String returnUrl;
    private final String status;

    public a_2(String returnUrl, String status) {
        this.returnUrl = returnUrl;
        this.status = status;
    }

    public String a() {
        return returnUrl;
    }

    public String b() {
        return status;
    }
}
