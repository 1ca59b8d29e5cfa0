// Stand-in for the Alipay SDK's PayTask (billing). payInterceptorWithUrl recognises a pay address:
// an https URL whose host is alipay.com or ends in ".alipay.com" and whose path contains "gateway" or "pay"
// (e.g. https://openapi.alipay.com/gateway.do?..., https://mclient.alipay.com/cashier/mobilepay.htm?...).
// For such a URL it returns true and answers on a background thread: unpaid (status "6001", return URL "")
// unless a test's own call setTestAnswer(status, returnUrl) set another answer (clearTestAnswer() restores it).
// Other URLs: false, no callback. There is no pay app here, so showLoading shows nothing.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.j.a_2;

public class PayTask {

    private static String answerStatus = "6001";
    private static String answerReturnUrl = "";

    // The activity would host the pay app's screen; there is none here.
    public PayTask(Activity activity) {
    }

    public static void setTestAnswer(String status, String returnUrl) {
        answerStatus = status;
        answerReturnUrl = returnUrl;
    }

    public static void clearTestAnswer() {
        setTestAnswer("6001", "");
    }

    public boolean payInterceptorWithUrl(String url, boolean showLoading, final H5PayCallback callback) {
        if (!isPayUrl(url)) return false;
        final a_2 result = new a_2(answerReturnUrl, answerStatus);
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onPayResult(result);
            }
        }).start();
        return true;
    }

    static boolean isPayUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || path == null) return false;
        host = host.toLowerCase();
        path = path.toLowerCase();
        boolean alipayHost = host.equals("alipay.com") || host.endsWith(".alipay.com");
        return alipayHost && (path.contains("gateway") || path.contains("pay"));
    }
}
