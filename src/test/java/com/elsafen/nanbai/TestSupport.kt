package com.elsafen.nanbai

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.elsafen.nanbai.api.ApiService
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.api.RetrofitClient
import com.elsafen.nanbai.ui.activity.WebViewActivity
import com.elsafen.nanbai.view.X5WebView
import com.gzsll.jsbridge.WVJBWebView
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

/** Starts the stub server once a sandbox (TestApp points the app at it); waits as a user would, letting the main looper run. */
object TestSupport {
    val server: StubServer by lazy { StubServer.start(0) }

    fun waitFor(timeoutMs: Long = 8000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }
}

// Starts screens as the app does and closes them after a test, so their EventBus subscribers go away;
// acts as their web pages: messages in through "WVJBInterface", native answers and calls out through evaluateJavascript.

private val started = mutableListOf<ActivityController<*>>()

val app get() = RuntimeEnvironment.getApplication()

val host get() = ApiUrls.getBaseUrl()

fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).also { started += it }.setup()

fun startMain(): ActivityController<MainActivity> {
    TestSupport.server
    MainActivity.currentTab = R.id.navigation_home
    MainActivity.mHomeFragment = null
    return start(MainActivity::class.java)
}

/** WebViewActivity as "push" starts it: extra "data" = {"url","style"}; [relative]: the url without the host. */
fun openPage(path: String, style: String = "style02", relative: Boolean = false): WebViewActivity {
    TestSupport.server
    val data = JSONObject(true).fluentPut("url", if (relative) path else host + path).fluentPut("style", style).toJSONString()
    return start(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("data", data)).get()
}

fun closeAll() {
    started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    started.clear()
    MainActivity.mHomeFragment = null
    MainActivity.currentTab = R.id.navigation_home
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

fun grant(vararg perms: String) = shadowOf(app).grantPermissions(*perms)

/** The user answers the last permission request of [activity]; returns its request code. */
fun answerPermissions(activity: Activity, allow: Boolean): Int {
    val request = shadowOf(activity).lastRequestedPermission
    val perms = request.requestedPermissions
    if (allow) grant(*perms)
    activity.onRequestPermissionsResult(request.requestCode, perms,
            IntArray(perms.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
    return request.requestCode and 0xffff
}

fun View.field(id: Int): TextView = findViewById<TextView>(id)!!
fun Activity.field(id: Int): TextView = findViewById<TextView>(id)!!
inline fun <reified F : Fragment> FragmentActivity.page(): View =
        supportFragmentManager.fragments.filterIsInstance<F>().first().view!!
fun toastSays(text: String) = TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == text }

/** A sent code's button: disabled, counting down from 60 s, then enabled to send again. */
fun countsDownFromSend(send: TextView) {
    assertFalse(send.isEnabled)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals("等待(59)", send.text.toString())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
    assertEquals("重新获取", send.text.toString())
    assertTrue(send.isEnabled)
}

/** A user of the stub server with this password, registered through the app's client (which keeps the session). */
fun registerUser(phone: String, password: String, keepSession: Boolean = false) {
    val api = RetrofitClient.getInstance(app, ApiUrls.getBaseUrl()).create(ApiService::class.java)
    api.getCaptcha().blockingFirst().close()
    api.sendSmsCode(phone, TestSupport.server.captchaText()).blockingFirst().close()
    api.register(phone, TestSupport.server.lastCode("register", phone), password, password, "true").blockingFirst().close()
    if (!keepSession) Hawk.delete("SID")
}
