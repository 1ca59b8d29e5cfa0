/*
 * Helpers shared across screens: closing activities with a slide animation, posting refresh
 * events, toasts, opening outside apps, the clipboard, a loading spinner and byte-size formatting.
 * The URL helpers turn relative paths into absolute ones with ApiUrls. loadWebUrl uses the same
 * rewriting, writes the stored session id into the X5 cookie store, and only then loads the page
 * so that the request carries the cookie.
 */
package com.elsafen.nanbai.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Toast
import com.github.ybq.android.spinkit.SpinKitView
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.Logger
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import com.elsafen.nanbai.R
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.event.AddCartEvent
import com.elsafen.nanbai.event.RefreshCategoryEvent
import com.elsafen.nanbai.event.RefreshHomeEvent
import com.elsafen.nanbai.event.UserRefreshEvent
import com.elsafen.nanbai.view.X5WebView
import org.greenrobot.eventbus.EventBus
import java.math.BigDecimal

/**
 * The exit transition is set right after finish so that it plays for this closing activity.
 */
fun finishActivity(activity: Activity) {
    activity.finish()
    activity.overridePendingTransition(R.anim.activity_enter_from_left, R.anim.activity_exit_to_right)
}

/**
 *  退出当前Activity
 * @param resultCode 回传到上级页面数据
 */
fun finishActivityWithResult(activity: Activity, resultCode : Int) {
    // The result code is set before finish so that the calling activity receives it.
    activity.setResult(resultCode)
    activity.finish()
    activity.overridePendingTransition(R.anim.activity_enter_from_left, R.anim.activity_exit_to_right)
}

/**
 * Posts four refresh events to the default EventBus, in this order, to whichever subscribers are
 * registered at that moment.
 */
fun postAppEvents() {
    EventBus.getDefault().post(UserRefreshEvent())
    EventBus.getDefault().post(RefreshHomeEvent())
    EventBus.getDefault().post(AddCartEvent())
    EventBus.getDefault().post(RefreshCategoryEvent())
}

/**
 * 显示Toast在屏幕中央
 *
 * @param msg:toast显示的文字
 */
fun Context.showCenterToast(msg: String): Toast {
    val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
    toast.setGravity(Gravity.CENTER, 0, 0)
    toast.show()
    return toast
}

/**
 * 打开应用市场
 */
fun openMarket(context: Context) {
    // Any exception from startActivity, such as no app handling market URIs, is caught and shown
    // as a short toast.
    try {
        val uri = Uri.parse("market://details?id=${context.packageName}")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } catch (e: Exception) {
        Toast.makeText(context, context.getString(R.string.market), Toast.LENGTH_SHORT).show()
        e.printStackTrace()
    }
}

/**
 * A URL that contains the API host or the text "http" is kept as it is; anything else is treated
 * as a path under the base URL.
 */
fun toAbsoluteUrl(url: String) : String {
    return if (!url.contains(ApiUrls.getHost()) && !url.contains("http")){
        withBaseUrl(url)
    } else {
        url
    }
}

fun withBaseUrl(partUrl: String) : String {
    // A slash is added only when the path lacks one, so "goods/1" and "/goods/1" both become the
    // base URL plus "/goods/1".
    return if (partUrl.startsWith("/")) {
        ApiUrls.getBaseUrl() + partUrl
    } else {
        ApiUrls.getBaseUrl() + "/" + partUrl
    }
}

fun toAbsoluteImageUrl(imgUrl: String) : String {
    // Uses the same test as toAbsoluteUrl, but joins relative image paths to the bare host instead
    // of the base URL.
    return if (!imgUrl.contains(ApiUrls.getHost()) && !imgUrl.contains("http")) {
        if (!imgUrl.startsWith("/")) {
            ApiUrls.getHost() + "/" + imgUrl
        } else {
            ApiUrls.getHost() + imgUrl
        }
    } else {
        imgUrl
    }
}

fun loadWebUrl(webView: X5WebView, url: String?) {
    if (null == url) return
    val webUrl = if (!url.contains(ApiUrls.getHost()) && !url.contains("http")) {
        withBaseUrl(url)
    } else {
        url
    }
    val sid = Hawk.get<String>("SID")
    // The cookie is written only when Hawk holds a non-empty session id under "SID".
    if (sid != null && sid != "") {
        val cookie = "_SID=$sid"
        val baseUrl = ApiUrls.getCookieDomain()
        syncCookies(webView.context!!, baseUrl, cookie)
    }
    webView.loadUrl(webUrl)
}


// Sync cookies with WebView
private fun syncCookies(context: Context, url: String, value: String) {
    // An empty domain or value skips the whole step, so existing cookies are kept.
    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(value)) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) CookieSyncManager.createInstance(context)
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // All existing cookies are cleared first, so the session cookie is the only one left
        // afterwards.
        cookieManager.removeSessionCookie()
        cookieManager.removeAllCookie()
        var cookie = ""
        cookie += value
        cookieManager.setCookie(url, cookie)
        CookieSyncManager.getInstance().sync()
        Logger.d("同步后cookie")
    }
}

fun copyToClipboard(context: Context, url: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    val clip = ClipData.newPlainText("simple text", url)
    clipboard.primaryClip = clip
    Toast.makeText(context, "已复制内容到剪切板", Toast.LENGTH_SHORT).show()
}

fun setLoadingVisible(activity: Activity?, rootView: SpinKitView?, isValid: Boolean) {
    // Does nothing when the activity or the spinner is null; true shows the spinner and false
    // removes it from the layout.
    if (null != activity && null != rootView) {
        if (true == isValid) {
            rootView.visibility = View.VISIBLE
        } else {
            rootView.visibility = View.GONE
        }
    }
}

/**
 * Divides by 1024*1024 to two decimals, rounding up, and falls back to kilobytes unless the result
 * exceeds 1. For example, 3145728 gives "3.0M"; 512000 gives 0.49, so it shows "500.0K"; 1048576
 * gives exactly 1, so it shows "1024.0K".
 */
fun Long.formatFileSize(): String {
    val bigNumber = BigDecimal(this)
    val mConstant = BigDecimal(1024 * 1024)
    val fileMSize = bigNumber.divide(mConstant, 2, BigDecimal.ROUND_UP).toFloat()
    return if (fileMSize > 1) {
        "" + fileMSize + "M"
    } else {
        bigNumber.divide(BigDecimal(1024), 2, BigDecimal.ROUND_UP).toFloat().toString() + "K"
    }
}

fun openLinkInBrowser(context: Context, link: String) {
    // Launch failures, such as having no browser installed, are only printed, and the user sees no
    // message.
    try {
        val uri = Uri.parse(link)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } catch (expection: Exception) {
        expection.printStackTrace()
    }
}
