package com.elsafen.nanbai.bridge

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.elsafen.nanbai.MainActivity
import com.elsafen.nanbai.R
import com.elsafen.nanbai.TestSupport
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.ui.activity.WebViewActivity
import com.elsafen.nanbai.view.X5WebView
import com.gzsll.jsbridge.WVJBWebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Starts screens as the app does and acts as their web pages: messages in through "WVJBInterface",
// native answers and calls out through evaluateJavascript.

private val started = mutableListOf<ActivityController<*>>()

val host get() = ApiUrls.getBaseUrl()

fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { started.add(it) }

fun startMain(): ActivityController<MainActivity> {
    TestSupport.server
    MainActivity.currentTab = R.id.navigation_home
    MainActivity.mHomeFragment = null
    return start(MainActivity::class.java)
}

/** WebViewActivity as "push" starts it: extra "data" = {"url","style"}. */
fun openPage(path: String, style: String = "style02"): WebViewActivity {
    TestSupport.server
    val data = JSONObject(true).fluentPut("url", host + path).fluentPut("style", style).toJSONString()
    return start(WebViewActivity::class.java, Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("data", data)).get()
}

fun closeAll() {
    started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    started.clear()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun web(activity: Activity): X5WebView = activity.findViewById(R.id.webView)!!

fun tab(main: MainActivity, tag: String): X5WebView =
        main.supportFragmentManager.findFragmentByTag(tag)!!.view!!.findViewById(R.id.webView)!!

fun shadow(web: X5WebView) = shadowOf(web.view as android.webkit.WebView)

fun url(web: X5WebView): String? = shadow(web).lastLoadedUrl

fun send(web: X5WebView, handler: String, data: Any? = null, callbackId: String? = null) {
    val message = JSONObject(true).fluentPut("handlerName", handler).fluentPut("data", data).fluentPut("callbackId", callbackId)
    (shadow(web).getJavascriptInterface("WVJBInterface") as WVJBWebView.PageInterface).send(message.toJSONString())
    idle()
}

/** The last message native code sent to the page, or null. */
fun received(web: X5WebView): JSONObject? = shadow(web).lastEvaluatedJavascript
        ?.substringAfter("_handleMessageFromNative(", "")?.removeSuffix(")")?.takeIf { it.isNotEmpty() }
        ?.let { JSON.parseObject(it) }

/** Native code's answer to the page's callback [id], or null. */
fun answer(web: X5WebView, id: String) = received(web)?.takeIf { it.getString("responseId") == id }?.get("responseData")
