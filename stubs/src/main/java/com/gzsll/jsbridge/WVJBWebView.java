// Stand-in for the WebViewJavascriptBridge web view library (com.gzsll.jsbridge): handlers by name, both ways,
// over a JavaScript interface ("WVJBInterface") and evaluateJavascript.
package com.gzsll.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.Map;

public class WVJBWebView extends WebView {

    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    /** The page side: defines window.WebViewJavascriptBridge on top of WVJBInterface.send. */
    static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var handlers={},callbacks={},n=0;"
            + "function send(m){WVJBInterface.send(JSON.stringify(m));}"
            + "window.WebViewJavascriptBridge={"
            + "registerHandler:function(name,f){handlers[name]=f;},"
            + "callHandler:function(name,data,cb){if(typeof data=='function'){cb=data;data=null;}"
            + "var m={handlerName:name};if(data!=null)m.data=data;"
            + "if(cb){var id='js_cb_'+(++n);callbacks[id]=cb;m.callbackId=id;}send(m);},"
            + "_handleMessageFromNative:function(m){"
            + "if(m.responseId){var c=callbacks[m.responseId];delete callbacks[m.responseId];if(c)c(m.responseData);return;}"
            + "var r=function(d){if(m.callbackId)send({responseId:m.callbackId,responseData:d});};"
            + "var h=handlers[m.handlerName];if(h)h(m.data,r);}};"
            + "var q=window.WVJBCallbacks||[];delete window.WVJBCallbacks;"
            + "for(var i=0;i<q.length;i++)q[i](WebViewJavascriptBridge);})();";

    private final Map<String, WVJBHandler> handlers = new HashMap<>();
    private final Map<String, WVJBResponseCallback> callbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long uniqueId;

    public WVJBWebView(Context context) {
        super(context);
        init();
    }

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WVJBWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addJavascriptInterface(new PageInterface(), "WVJBInterface");
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName) {
        callHandler(handlerName, null, null);
    }

    public void callHandler(String handlerName, Object data) {
        callHandler(handlerName, data, null);
    }

    public void callHandler(String handlerName, WVJBResponseCallback callback) {
        callHandler(handlerName, null, callback);
    }

    public void callHandler(String handlerName, Object data, WVJBResponseCallback callback) {
        JSONObject message = new JSONObject(true);
        message.put("handlerName", handlerName);
        if (data != null) {
            message.put("data", data);
        }
        if (callback != null) {
            String callbackId;
            synchronized (callbacks) {
                callbackId = "java_cb_" + (++uniqueId);
                callbacks.put(callbackId, callback);
            }
            message.put("callbackId", callbackId);
        }
        sendToPage(message);
    }

    /** Puts the page side of the bridge into the loaded page. */
    void injectBridge() {
        runOnUi(() -> evaluateJavascript(BRIDGE_JS, null));
    }

    private void sendToPage(JSONObject message) {
        String js = "WebViewJavascriptBridge._handleMessageFromNative(" + message.toJSONString() + ")";
        runOnUi(() -> evaluateJavascript(js, null));
    }

    private void runOnUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /** A message from the page: {"handlerName","data","callbackId"} or {"responseId","responseData"}. */
    private void receive(String messageJson) {
        JSONObject message = JSON.parseObject(messageJson);
        String responseId = message.getString("responseId");
        if (responseId != null) {
            WVJBResponseCallback callback;
            synchronized (callbacks) {
                callback = callbacks.remove(responseId);
            }
            if (callback != null) {
                callback.callback(message.get("responseData"));
            }
            return;
        }
        WVJBHandler handler = handlers.get(message.getString("handlerName"));
        if (handler == null) {
            return;
        }
        String callbackId = message.getString("callbackId");
        handler.request(message.get("data"), data -> {
            if (callbackId != null) {
                JSONObject response = new JSONObject(true);
                response.put("responseId", callbackId);
                response.put("responseData", data);
                sendToPage(response);
            }
        });
    }

    /** The page's way in, added as "WVJBInterface"; a test calls send() as a page does. */
    public class PageInterface {
        @JavascriptInterface
        public void send(String messageJson) {
            runOnUi(() -> receive(messageJson));
        }
    }
}
