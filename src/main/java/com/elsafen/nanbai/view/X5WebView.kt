/*
 * Web view built on WVJBWebView whose two constructors apply one fixed configuration: JavaScript,
 * DOM storage, an app cache, and database and geolocation storage in private app directories, zoom
 * without on-screen controls, third-party cookies on newer APIs, and a user agent tagged with the
 * app version. When there is no network, it also prefers cached content and shows a toast.
 */
package com.elsafen.nanbai.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.Toast
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.NetworkUtils
import com.gzsll.jsbridge.WVJBWebView
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.utils.TbsLog
import com.elsafen.nanbai.R

class X5WebView : WVJBWebView {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupWebView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupWebView(context)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(context: Context) {
        val webSetting = settings
        webSetting.allowFileAccess = true
        webSetting.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSetting.setSupportZoom(true)
        webSetting.builtInZoomControls = false
        // The X5 extension can be null, in which case this scroll bar setting is skipped.
        x5WebViewExtension?.setScrollBarFadingEnabled(false)
        webSetting.savePassword = false
        webSetting.displayZoomControls = false
        webSetting.useWideViewPort = true
        webSetting.setSupportMultipleWindows(false)
        webSetting.setAppCacheEnabled(true)// 设置启用缓存
        webSetting.domStorageEnabled = true
        webSetting.javaScriptEnabled = true
        removeJavascriptInterface("searchBoxJavaBridge_")
        // 支持第三方cookie
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptThirdPartyCookies(this, true)
            webSetting.mixedContentMode = 2 // 兼容模式：仅允许图片等被动混合内容
        }
        webSetting.setGeolocationEnabled(true)// 可以定位
        webSetting.setAppCacheMaxSize(java.lang.Long.MAX_VALUE)
        // One variable is reused for three directories from getDir, each private to the app and
        // created if it is missing.
        var appCache = context.getDir("appcache", 0)
        webSetting.setAppCachePath(appCache.path)
        appCache = context.getDir("databases", 0)
        webSetting.setDatabasePath(appCache.path)
        appCache = context.getDir("geolocation", 0)
        webSetting.setGeolocationDatabasePath(appCache.path)
        webSetting.pluginState = WebSettings.PluginState.ON_DEMAND
        // The suffix is appended without a separator, so it joins directly onto the last token of
        // the existing user agent.
        webSetting.userAgentString = webSetting.userAgentString + "VMCHybirdAPP-Android?version=" + AppUtils.getAppVersionName()// 给userAgent添加参数
        val start = System.currentTimeMillis()
        TbsLog.d("time-cost", "cost time: " + (System.currentTimeMillis() - start))

        // createInstance runs before getInstance so that the sync call has an instance to use.
        CookieSyncManager.createInstance(context)
        CookieSyncManager.getInstance().sync()

        // When NetworkUtils.isConnected() is false, cache mode 1 is set and net_error is shown on each setup.
        if (!NetworkUtils.isConnected()) {
            settings.setCacheMode(1) // 优先使用缓存
            Toast.makeText(context, context.getString(R.string.net_error), Toast.LENGTH_SHORT).show()
        }
    }
}
