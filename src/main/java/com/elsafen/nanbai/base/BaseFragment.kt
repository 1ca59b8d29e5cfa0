/*
 * Gives fragments a shared setup for an X5WebView that carries a JavaScript bridge. setupWebView
 * installs a page client, which handles the loading spinner, error logging and the page-load
 * callback, and a chrome client, which handles progress and file choosing. It also creates
 * JsMethod and registers the bridge handlers. Permission grants and activity results are sent back
 * into jsMethod or into the pending file-chooser callbacks, so they depend on fields set by
 * setupWebView and by the chooser methods. The "load" handler opens LoginActivity with a request
 * code chosen from the logout payload or the fragment's tag.
 */
package com.elsafen.nanbai.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.app.Fragment
import android.util.Log
import android.view.View
import com.github.ybq.android.spinkit.SpinKitView
import com.gzsll.jsbridge.WVJBWebView
import com.gzsll.jsbridge.WVJBWebViewClient
import com.orhanobut.logger.Logger
import com.tencent.smtt.export.external.interfaces.JsPromptResult
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.elsafen.nanbai.MainActivity
import com.elsafen.nanbai.R
import com.elsafen.nanbai.jsbridge.JsMethod
import com.elsafen.nanbai.ui.account.MineFragment
import com.elsafen.nanbai.ui.activity.LoginActivity
import com.elsafen.nanbai.utils.postAppEvents
import com.elsafen.nanbai.utils.setLoadingVisible
import com.elsafen.nanbai.view.X5WebView
import pub.devrel.easypermissions.EasyPermissions

/**
 * Base fragment with shared web view and permission handling.
 */
open class BaseFragment : Fragment(), EasyPermissions.PermissionCallbacks {
    /**
     * Set by initJsMethod; the !! uses below throw if setupWebView has not run first.
     */
    private var jsMethod: JsMethod? = null
    /**
     * Pending callback from the older openFileChooser path; it is held until result 3333 arrives
     * and then cleared, so it is answered once.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Pending array callback from onShowFileChooser, handled in the same way as uploadMessage.
     */
    private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        Logger.d("BaseFragment" + "onPermissionsDenied" + perms + "requestCode=" + requestCode)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        Logger.d("BaseFragment" + "onPermissionsGranted" + perms + "requestCode=" + requestCode)

        // Request code 123 continues into the capture activity and 124 into location updates; any
        // other granted code is only logged.
        if (requestCode == 123) {
            jsMethod!!.startCaptureActivity()
        } else if (requestCode == 124) {
            jsMethod!!.startLocationUpdates()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    fun setupWebView(context: Context, mWeb: X5WebView, onPageLoad: OnPageLoadListener) {

        // Order matters: the clients are installed first, then JsMethod and its handlers, then the
        // "load" handler.
        mWeb.setWebViewClient(BaseWebViewClient(mWeb, onPageLoad))
        mWeb.setWebChromeClient(BaseChromeClient())
        initJsMethod(context, mWeb)
        registerHandlers(mWeb)
    }

    private fun initJsMethod(context: Context, mWeb: X5WebView) {
        jsMethod = JsMethod(context, mWeb, true, this)
        // The hideback and addcart handlers are registered before the back handler.
        registerExtraHandlers(mWeb)
        jsMethod!!.registerBackHandler()
    }

    private fun registerHandlers(mWeb: X5WebView) {
        mWeb.registerHandler("load") { o, callback ->
            Logger.d("load")
            Logger.d(o)

            // A "logoutsuccess" payload starts login from the host activity with isMine set, runs
            // postAppEvents and makes MineFragment visible. Any other payload starts login from
            // this fragment. The bridge callback is not answered in either case.
            if (o != null && o == "logoutsuccess") {
                val intent = Intent(activity!!, LoginActivity::class.java)
                intent.putExtra("isMine", true)
                // This uses the activity's startActivityForResult, so result 100 goes to the host
                // activity and not to this fragment's onActivityResult.
                activity!!.startActivityForResult(intent, 100)
                activity!!.overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)

                postAppEvents()

                MineFragment.setVisible(true)
            } else {
                // The tag selects the request code: the login-result tag gives 101, the mine tag
                // gives 100 with isMine, and any other tag gives 100.
                if (tag == MainActivity.loginResultTag()) {
                    startActivityForResult(Intent(activity!!, LoginActivity::class.java), 101)
                } else if (tag == MainActivity.mineTag()) {
                    val intent = Intent(activity!!, LoginActivity::class.java)
                    intent.putExtra("isMine", true)
                    startActivityForResult(intent, 100)
                } else {
                    startActivityForResult(Intent(activity!!, LoginActivity::class.java), 100)
                }
            }

        }
    }

    private fun registerExtraHandlers(mWeb: X5WebView) {
        mWeb.registerHandler("hideback", HideBackHandler.instance)
        mWeb.registerHandler("addcart", AddCartHandler.instance)
    }

    private fun openImageChooser() {
        // Opens a system picker for openable images; its result comes back here as request 3333.
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        startActivityForResult(Intent.createChooser(i, "test"), 3333)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        Logger.d("BaseFragment=" + "onActivityResult=" + requestCode + intent)

        // A null intent returns before a scan result is answered; a file chooser still answers null.
        if (intent == null && requestCode != 3333) {
            return
        }

        // For a scan result (111), the scanResult extra is passed to the JavaScript callback held
        // by jsMethod, if one is set; the intent is known to be non-null here because of the check
        // above.
        if (requestCode == 111) {
            if (jsMethod!!.callback != null) {
                Logger.d("123=" + intent!!.getStringExtra("scanResult"))
                jsMethod!!.callback!!.callback(intent.getStringExtra("scanResult"))
            }
        } else if (requestCode == 3333) { // 处理webView文件选择

            if (uploadMessage != null) {
                // A cancelled pick, or a pick with no data, answers null so that the page's file
                // input still completes; clearing the field afterwards stops a later result from
                // answering it again.
                val result = if (resultCode != Activity.RESULT_OK) null else intent?.data
                uploadMessage!!.onReceiveValue(result)
                uploadMessage = null
            }
            if (uploadMessageAboveL != null) {
                val result = if (resultCode != Activity.RESULT_OK) null else intent?.data
                // A single picked Uri is wrapped in a one-element array, and null stays null.
                uploadMessageAboveL!!.onReceiveValue(result?.let { arrayOf(it) })
                uploadMessageAboveL = null
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Extends WVJBWebViewClient, and each override calls super so the bridge keeps processing its
     * messages.
     */
    inner class BaseWebViewClient//设置监听
    constructor(webView: WVJBWebView, onPageLoad: OnPageLoadListener) : WVJBWebViewClient(webView) {
        //接口回调
        private val pageLoadListener: OnPageLoadListener = onPageLoad

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)

            Logger.e(request.toString())
            // error!! throws if the engine passes a null error.
            Logger.e(error!!.description.toString() + error.errorCode)
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)

            Logger.e(failingUrl.toString())
        }

        override fun onPageStarted(webView: WebView?, s: String?, bitmap: Bitmap?) {
            super.onPageStarted(webView, s, bitmap)

            if (activity != null)
                // The spinner is shown only while the fragment is attached to an activity.
                setLoadingVisible(activity as Activity, activity!!.findViewById(R.id.spinKitView), true)
            //开始加载时回调
            pageLoadListener.onPageLoad(s)
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // On any SSL error the load is cancelled and the page is not shown.
            handler?.cancel()
        }

        override fun onPageFinished(webView: WebView?, s: String?) {
            super.onPageFinished(webView, s)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, s: String?): Boolean {
            return super.shouldOverrideUrlLoading(view, s)
        }
    }

    private inner class BaseChromeClient : WebChromeClient() {

        override fun onProgressChanged(webView: WebView?, i: Int) {
            super.onProgressChanged(webView, i)
            //进度达到75时提前隐藏加载框
            if (i >= 75) {
                if (activity != null)
                    // The cast assumes spinKitView is a SpinKitView.
                    setLoadingVisible(activity as Activity, activity!!.findViewById<View>(R.id.spinKitView) as SpinKitView, false)
            }

        }

        override fun onJsAlert(webView: WebView?, s: String?, s1: String?, result: JsResult?): Boolean {
            Logger.d("onJsAlert")
            return super.onJsAlert(webView, s, s1, result)
        }

        override fun onJsConfirm(webView: WebView?, s: String?, s1: String?, result: JsResult?): Boolean {
            Logger.d("onJsConfirm")
            return super.onJsConfirm(webView, s, s1, result)
        }

        override fun onJsPrompt(webView: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
            return super.onJsPrompt(webView, url, message, defaultValue, result)
        }

        override fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?, capture: String?) {

            Log.i("test", "openFileChooser 3")

            // The callback is stored before the picker opens, because the result arrives later in
            // onActivityResult.
            uploadMessage = uploadMsg

            openImageChooser()
        }

        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
            Log.i("test", "openFileChooser 4:" + filePathCallback)

            uploadMessageAboveL = filePathCallback

            openImageChooser()
            // Returning true tells the web view that this client will invoke filePathCallback
            // itself.
            return true
        }
    }

    companion object

    /**
     * Implemented by callers of setupWebView; it receives each URL as its page starts loading.
     */
    interface OnPageLoadListener {
        fun onPageLoad(url: String?)
    }
}
