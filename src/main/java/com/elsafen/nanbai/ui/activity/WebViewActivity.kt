/*
 * Hosts a page in an X5WebView and links it to native code over the WVJB bridge. Handlers
 * registered during onCreate let the page ask for one or several images, save pictures, dial a
 * number or report a shade, while native code calls the page's closeshade, delmemo and cancelpay.
 * Image requests store the page's response callback; TakePhoto results later reach takeSuccess,
 * which encodes them as base64 data URIs and answers through that callback. Permission results for
 * both TakePhoto and EasyPermissions return through onRequestPermissionsResult, and EventBus
 * events or some activity results reload the page.
 */
package com.elsafen.nanbai.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.alibaba.fastjson.JSONObject
import com.alipay.sdk.app.H5PayCallback
import com.alipay.sdk.app.PayTask
import com.alipay.sdk.j.a_2
import com.gzsll.jsbridge.WVJBWebView
import com.gzsll.jsbridge.WVJBWebViewClient
import com.orhanobut.logger.Logger
import com.pgyersdk.crash.PgyCrashManager
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.elsafen.nanbai.R
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.base.BaseActivity
import com.elsafen.nanbai.event.RefreshPageEvent
import com.elsafen.nanbai.event.RefreshProOrCartEvent
import com.elsafen.nanbai.jsbridge.JsMethod
import com.elsafen.nanbai.thirdparty.TakePhotoHelper
import com.elsafen.nanbai.ui.account.MineFragment
import com.elsafen.nanbai.utils.ImageSaver
import com.elsafen.nanbai.utils.finishActivity
import com.elsafen.nanbai.utils.loadWebUrl
import com.elsafen.nanbai.utils.setLoadingVisible
import com.elsafen.nanbai.view.X5WebView
import java.io.File
import java.io.IOException
import org.devio.takephoto.app.TakePhoto
import org.devio.takephoto.app.TakePhotoImpl
import org.devio.takephoto.model.InvokeParam
import org.devio.takephoto.model.TContextWrap
import org.devio.takephoto.model.TResult
import org.devio.takephoto.permission.InvokeListener
import org.devio.takephoto.permission.PermissionManager
import org.devio.takephoto.permission.TakePhotoInvocationHandler
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * 处理js和java交互的activity用这个
 */
class WebViewActivity : BaseActivity(), TakePhoto.TakeResultListener, InvokeListener,
        EasyPermissions.PermissionCallbacks {
    /**
     * Page style read from the intent's data JSON; only "style01" makes the native toolbar
     * visible.
     */
    private var style: String? = null
    private var url: String? = null
    /**
     * 单张图片回调
     */
    private var cbChooseImage: WVJBWebView.WVJBResponseCallback? = null
    /**
     * 多张图片回调
     */
    private var cbUploadMore: WVJBWebView.WVJBResponseCallback? = null

    /**
     * Created once by getTakePhoto through TakePhotoInvocationHandler, with this activity passed
     * as its InvokeListener, which is how invoke gets called.
     */
    private var takePhoto: TakePhoto? = null
    /**
     * Stored by invoke when a permission check returns WAIT, and handed to PermissionManager once
     * the user answers the permission request.
     */
    private var pendingCropOption: InvokeParam? = null
    /**
     * Phone number from the latest callphone request; phoneTask reads it again when
     * EasyPermissions re-runs it after the grant.
     */
    private var number: String? = null
    /**
     * Set by the page's showshade call; while true, the next back press only asks the page to
     * close the shade.
     */
    private var isShowShade = false
    private lateinit var mX5WebView: X5WebView
    /**
     * 是否是单张图片选择
     */
    private var isPickOnePhoto = true
    /** Keeps the page's scan callback until the scan result (request 111) comes back. */
    private var jsMethod: JsMethod? = null
    /**
     * Order matters: getTakePhoto().a receives the saved state before super.onCreate, the web view
     * is looked up before the handlers register on it, and the page loads only after every bridge
     * handler is in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        getTakePhoto().a(savedInstanceState)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        PgyCrashManager.register()
        mX5WebView = findViewById<View>(R.id.webView) as X5WebView
        EventBus.getDefault().register(this)
        initBackButton()
        loadPageFromIntent()
    }

    /**
     * The proxy is built only once, but the compression and option settings from TakePhotoHelper
     * are applied again on every call, so each image request starts from the same settings.
     */
    private fun getTakePhoto(): TakePhoto {
        if (takePhoto == null) {
            takePhoto = TakePhotoInvocationHandler.of(this).bind(TakePhotoImpl(this,
                    this)) as TakePhoto
        }
        TakePhotoHelper.applyCompress(takePhoto!!, true, true, false, true)
        TakePhotoHelper.applyOptions(takePhoto!!, true, true)
        return takePhoto!!
    }

    /**
     * Registers the page-to-native handlers and installs both clients; the first exception stops
     * the remaining steps and is only printed.
     */
    private fun initBackButton() {
        try {
            jsMethod = JsMethod(this, mX5WebView, false, null).apply { registerLoginHandlers() }
            registerChooseImageHandlers()
            registerSaveMorePicHandler()
            registerCallPhoneHandler()
            initToolbar()
            mX5WebView.setWebViewClient(JsWebViewClient())
            mX5WebView.setWebChromeClient(PageChromeClient())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun initToolbar() {
        // Only flips isShowShade; the page's response callback is never answered.
        mX5WebView.registerHandler("showshade") { _, d -> isShowShade = true }
    }

    private fun registerCallPhoneHandler() {
        mX5WebView.registerHandler("callphone") { p0, _ ->
            try {
                // Expects a JSON object with a "phone" key; a parse failure is printed and no dial
                // happens.
                number = JSONObject.parseObject(p0.toString()).getString("phone")
                phoneTask()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun registerChooseImageHandlers() {
        // Single-image path: the callback is stored before the dialog opens, and takeSuccess
        // answers it later.
        mX5WebView.registerHandler("chooseImage") { p0, d ->
            isPickOnePhoto = true
            cbChooseImage = d
            showImageSourceDialog(p0)
        }
        //上传多张图片
        mX5WebView.registerHandler("chooseImageMore") { _, d ->
            isPickOnePhoto = false
            // Multi-image path skips the source dialog and calls TakePhoto directly with 5; a
            // later request replaces the stored callback.
            cbUploadMore = d
            val takePhoto = getTakePhoto()
            takePhoto.a(5)
        }
    }

    /**
     * 弹出选择图片来源的dialog
     * @param p0 js传入的参数
     */
    private fun showImageSourceDialog(p0: Any) {
        // Expects a JSON object carrying "imageResizer"; the flag may be null, which the listener
        // treats like true. Any failure is printed and no dialog appears.
        try {
            Logger.d(p0.toString())
            val takePhoto = getTakePhoto()
            // A new URI is created for every dialog, though only the first list item uses it.
            val uri = TakePhotoHelper.createTempImageUri()
            val `object` = JSONObject.parse(p0.toString())
            val imageResizer = (`object` as JSONObject).getBoolean("imageResizer")
            MaterialDialog.Builder(this).title(R.string.file_title).items(R.array.file_social)
                    .theme(Theme.LIGHT).itemsCallback(ImageSourceSelectionListener(imageResizer, uri, takePhoto)).show()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * EasyPermissions calls this again once request code 304 is granted, so the code here and the
     * one in requestPermissions must stay equal.
     */
    @AfterPermissionGranted(304)
    private fun phoneTask() {
        if (EasyPermissions.hasPermissions(this, "android.permission.CALL_PHONE")) {
            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
            val intent = Intent("android.intent.action.DIAL",
                    Uri.parse("tel:" + number))
            startActivity(intent)
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_phone),
                    304, "android.permission.CALL_PHONE")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {

        // Results go to both permission libraries: PermissionManager gets the pendingCropOption
        // saved by invoke, and EasyPermissions then re-runs phoneTask for code 304.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionManager.handlePermissionsResult(this, type, pendingCropOption, this)

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions,
                grantResults, this)
    }

    /**
     * 检查调用所需的权限，需要等待授权时保存调用参数
     *
     *@param option 调用参数
     * */
    override fun invoke(option: InvokeParam?): PermissionManager.TPermissionType {
        val contextWrap = TContextWrap.of(this)
        // option must not be null, as the !! throws otherwise; only a WAIT result keeps the option
        // for onRequestPermissionsResult to pass on.
        val type = PermissionManager.checkPermission(contextWrap, option!!.method)
        if (PermissionManager.TPermissionType.WAIT == type) {

            this.pendingCropOption = option
        }

        return type
    }

    private fun registerSaveMorePicHandler() {
        // The page sends a JSON array of images; its response callback is not answered.
        mX5WebView.registerHandler("savemorepic") { p0, d ->
            ImageSaver.downloadAndSaveImages(this@WebViewActivity, JSONObject.parseArray(p0.toString()))
        }
    }

    /**
     * EventBus needs these subscriber methods public; both only reload the current page, and this
     * activity itself posts RefreshProOrCartEvent after a payment return.
     */
    @Subscribe
    fun onRefreshProOrCartEvent(event: RefreshProOrCartEvent) {
        mX5WebView.reload()
    }
    @Subscribe
    fun onRefreshPageEvent(event: RefreshPageEvent) {
        Logger.d("shuaxin")
        mX5WebView.reload()
    }

    override fun onDestroy() {
        // Pairs with the register in onCreate so EventBus stops delivering to a destroyed
        // activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * 加载web页面
     */
    private fun loadPageFromIntent() {
        // Reads the "data" extra as JSON holding style, url and isJpush; if it is missing or
        // malformed, the exception is printed and nothing loads.
        try {
            val intent = intent
            val obj = JSONObject.parseObject(intent.getStringExtra("data"))
            //style 是页面样式
            style = obj.getString("style")
            //页面url
            url = obj.getString("url")
            //判断是否是极光推送启动页面 是则播放动画
            val isJpush = obj.getBooleanValue("isJpush")
            if (isJpush) {
                overridePendingTransition(R.anim.activity_enter_from_right,
                        R.anim.activity_exit_to_left)
            }
            // The toolbar's back button finishes with the same slide animation used for
            // push-started pages.
            if ("style01" == style) {
                findViewById<View>(R.id.toolbarWeb).setVisibility(View.VISIBLE)
                findViewById<View>(R.id.toolbarWeb).findViewById<View>(R.id.toolbar_back).setOnClickListener {
                    finish()
                    overridePendingTransition(R.anim.activity_enter_from_right,
                            R.anim.activity_exit_to_left)
                }
            }
            loadWebUrl(mX5WebView, url)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * 物理回退键监听
     */
    override fun onBackPressed() {
        // A shown shade takes priority: one back press closes it and nothing else happens.
        if (isShowShade) {
            isShowShade = false
            mX5WebView.callHandler("closeshade", "true", EmptyCloseCallback())
            return
        }
        Logger.d(mX5WebView.canGoBack())
        //调用js的delmemo方法
        mX5WebView.callHandler("delmemo")
        // delmemo has already been sent to the page whichever way this branch goes.
        if (mX5WebView.canGoBack()) {
            mX5WebView.goBack()
        } else {
            finishActivity(this)
        }
    }

    private inner class PageChromeClient : WebChromeClient() {

        override fun onProgressChanged(webView: WebView?,
                                       i: Int) {
            super.onProgressChanged(webView, i)
        }

        override fun onReceivedTitle(webView: WebView?, title: String?) {
            super.onReceivedTitle(webView, title)
            // Copies each page title to the toolbar, even when the toolbar stays hidden.
            findViewById<View>(R.id.toolbarWeb).findViewById<TextView>(R.id.toolbar_title).text = title
        }
    }

    private inner class JsWebViewClient : WVJBWebViewClient(mX5WebView) {

        override fun onReceivedError(view: WebView?,
                                     request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            Logger.e("=" + error!!.errorCode)
        }

        override fun onReceivedSslError(webView: WebView?,
                                        sslErrorHandler: SslErrorHandler?, sslError: SslError?) {
            // Every SSL error cancels that load.
            sslErrorHandler!!.cancel()
        }

        override fun shouldOverrideUrlLoading(webView: WebView?, url: String): Boolean {
            if (url.contains("http")) {
                Logger.d("shouldOverrideUrlLoading=$url")
            }
            // URLs containing html?addr_id= end the activity: the URL returns to the caller under
            // result code 300 and the WebView does not load it.
            if (url.contains("html?addr_id=")) {
                val intent = Intent()
                intent.putExtra("url", url)
                setResult(300, intent)
                finishActivity(this@WebViewActivity)
                return true
            }
            // Next, Alipay's PayTask may take over the URL; if it does, true stops the WebView
            // from loading it, otherwise the bridge client handles it.
            val payTask = PayTask(this@WebViewActivity)
            val isIntercepted = payTask.payInterceptorWithUrl(url, true, object : H5PayCallback {
                // WebView calls are posted with runOnUiThread because a WebView must be used on
                // the UI thread. Status "6001" is reported to the page through cancelpay, and a
                // non-empty returnUrl is loaded.
                override fun onPayResult(result: a_2) {
                    val v = result.a()
                    val returnUrl = v
                    val resultStatus = result.b()
                    Logger.d(resultStatus)
                    Logger.d(url)
                    if (resultStatus == "6001") {
                        runOnUiThread {
                            Logger.d("cancle")
                            mX5WebView.callHandler("cancelpay", EmptyCancelCallback())
                        }
                    }
                    if (!TextUtils.isEmpty(returnUrl)) {
                        runOnUiThread {
                            mX5WebView.loadUrl(returnUrl)
                            // This activity also receives the event, so under EventBus's default
                            // posting delivery onRefreshProOrCartEvent reloads right after this
                            // load starts.
                            EventBus.getDefault().post(RefreshProOrCartEvent())
                        }
                    }
                }
            })
            if (isIntercepted) {
                return true
            }
            return super.shouldOverrideUrlLoading(webView, url)
        }

        /**
         * Shows the spinner at each page start; onPageFinished hides it again.
         */
        override fun onPageStarted(webview: WebView?, s: String?, bitmap: Bitmap?) {
            super.onPageStarted(webview, s, bitmap)
            if (s!!.contains(ApiUrls.getBaseUrl())) {
                mOnPageStartUrl = s
            }
            setLoadingVisible(this@WebViewActivity, findViewById(R.id.spinKitView), true)
        }

        override fun onPageFinished(webView: WebView?, s: String?) {
            super.onPageFinished(webView, s)
            setLoadingVisible(this@WebViewActivity, findViewById(R.id.spinKitView), false)
        }
    }

    private var mOnPageStartUrl: String? = null

    /**
     * 拍照选图等回调
     *
     * @param result 选图结果
     */
    override fun takeSuccess(result: TResult?) {
        // One image goes to cbChooseImage or cbUploadMore depending on isPickOnePhoto; several
        // images always go to cbUploadMore as one combined text. Each image becomes a
        // data:image/png;base64 URI.
        try {
            val images = result!!.images
            Logger.d(images)
            if (images.size == 1) {
                val base64 = ImageSaver.encodeToBase64(File(images[0].b()))
                if (isPickOnePhoto) {
                    Logger.d(base64)
                    cbChooseImage!!.callback("data:image/png;base64," + base64)
                } else {
                    cbUploadMore!!.callback("data:image/png;base64," + base64)
                }
            } else {
                // "@" is added only between entries: with 3 images, count goes 1, 2, 3, giving
                // uri1@uri2@uri3 with no trailing separator.
                var count = 1
                val sb = StringBuilder()
                for (image in result.images) {
                    sb.append("data:image/png;base64," + ImageSaver.encodeToBase64(File(image.b())))
                    if (count < result.images.size) {
                        sb.append("@")
                        count++
                    }
                }
                cbUploadMore!!.callback(sb)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }finally {
            // Runs whether the encoding succeeded or threw.
            MineFragment.setVisible(true)
        }

    }

    /**
     * Failures and cancels are not reported, so the page's stored callback stays unanswered.
     */
    override fun takeFail(result: TResult?, msg: String?) {

    }

    override fun takeCancel() {
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // getTakePhoto().b receives outState, mirroring the a call that receives
        // savedInstanceState in onCreate.
        getTakePhoto().b(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // TakePhoto sees every result first; the checks below are independent, so a single result
        // can trigger more than one branch.
        getTakePhoto().onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 202) {
            mX5WebView.reload()
        }
        if (requestCode == 111 && data != null) {
            // The scan screen's text goes to the callback JsMethod kept; nothing happens if none
            // is kept.
            jsMethod?.callback?.callback(data.getStringExtra("scanResult"))
        }
        if (requestCode == 103 && resultCode == 104) {
            Logger.d("123=onActivityResult=requestCode=" + requestCode + "resultCode="
                    + resultCode)
            finishActivity(this)
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {}

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {}

    companion object {
        /**
         * Same value as the result code set in shouldOverrideUrlLoading for html?addr_id= URLs.
         */
        const val RC_ACTIVITY_CODE = 300
    }
}
