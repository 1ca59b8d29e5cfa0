/*
 * Connects a JavaScript page in an X5WebView to native Android features by registering named
 * bridge handlers when the object is built. Each handler reacts to a call from the page by
 * starting a screen, showing a dialog, reading device state or replying through the bridge's
 * response callback. All screen work goes through one Activity cast from the given context. When
 * cameraThings is true the object serves a fragment host: permission requests and the scanner
 * launch go through that fragment, and the back and switch handlers do nothing. Location, QR scan
 * and WeChat pay keep their reply path in fields so that later updates, scan results or broadcasts
 * can finish them.
 */
package com.elsafen.nanbai.jsbridge

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.google.zxing.client.android.CaptureActivity
import com.gzsll.jsbridge.WVJBWebView
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.Logger
import com.elsafen.nanbai.MainActivity
import com.elsafen.nanbai.R
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.base.BaseFragment
import com.elsafen.nanbai.event.AddCartEvent
import com.elsafen.nanbai.event.RefreshPageEvent
import com.elsafen.nanbai.thirdparty.PayHelper
import com.elsafen.nanbai.thirdparty.share.ShareActivity
import com.elsafen.nanbai.ui.activity.LoginActivity
import com.elsafen.nanbai.ui.activity.WebViewActivity
import com.elsafen.nanbai.utils.CacheUtils
import com.elsafen.nanbai.utils.LocationUtils
import com.elsafen.nanbai.utils.copyToClipboard
import com.elsafen.nanbai.utils.finishActivity
import com.elsafen.nanbai.utils.postAppEvents
import com.elsafen.nanbai.utils.showCenterToast
import com.elsafen.nanbai.view.X5WebView
import com.elsafen.nanbai.wxapi.WXPayEntryActivity
import pub.devrel.easypermissions.EasyPermissions

/**
 * cameraThings is dereferenced with !! by several handlers, so it must be non-null before any of
 * them run. When it is true, host must be a non-null Fragment.
 */
class JsMethod(
        val context: Context, private val webView: X5WebView,
        private val cameraThings: Boolean?, private val host: BaseFragment?
) {

    /**
     * The cast runs at construction, so a context that is not an Activity throws
     * ClassCastException before any handler is registered.
     */
    private val activity = context as Activity

    private val hostContext = context

    /**
     * Holds the responder of the latest qrcodescan call. This class only assigns it; it is public
     * so code outside this class can read it and answer the page.
     */
    var callback : WVJBWebView.WVJBResponseCallback? = null

    /**
     * Overwritten by every getLocation call. Each later location update goes to the newest caller,
     * and may reach it many times.
     */
    private var locationCallback : WVJBWebView.WVJBResponseCallback? = null

    /**
     * At most one receiver is registered at a time, because registerPayReceiverInternal drops the
     * previous one before creating a new one.
     */
    private var payReceiver: PayReceiver? = null

    private var payIntentFilter: IntentFilter? = null

    private var localBroadcastManager: LocalBroadcastManager? = null

    /**
     * Each call adds handlers by name to the bridge. registerPresentHandlers also sends an
     * inPresent call to the page, so that call goes out during construction.
     */
    init {
        push()
        registerBackHandler()
        registerSwitchHandler()
        registerAddCartHandler()
        registerPresentHandlers()
        registerShareHandler()
        registerWxpayHandler()
        registerShearPlateHandler()
        registerKeyboardHandlers()
        registerCacheHandler()
        registerClearCacheHandler()
        registerLoadHandler()
        registerStatusBarHandler()
        registerVersionHandler()
        registerGetLocationHandler()
        registerQrcodeScanHandler()
    }

    /**
     * The incoming data is ignored. The responder is stored first so that updates started now, or
     * after a later permission grant, have somewhere to go.
     */
    private fun registerGetLocationHandler(){
       webView.registerHandler("getLocation", WVJBWebView.WVJBHandler { data, responseCallback ->
            locationCallback = responseCallback
            requestLocationPermission()
        })
    }

    private fun hasLocationPermission(): Boolean {
        // True only when both fine and coarse location are granted.
        return EasyPermissions.hasPermissions(context, *locationPermissions)
    }

    @SuppressLint("MissingPermission")
    private fun requestLocationPermission() {
        // If permission is granted, updates start at once. Otherwise the request uses code 124,
        // and its answer goes to the fragment or activity that asked. Updates then start only if
        // that code calls the public startLocationUpdates.
        if (hasLocationPermission()) {
            startLocationUpdates()
        } else {
            Logger.d("请求权限")
            if (cameraThings!!) {
                EasyPermissions.requestPermissions(host as Fragment, context.getString(R.string
                        .rationale_location), 124, *locationPermissions)
            } else {
                EasyPermissions.requestPermissions(activity, context.getString(R.string
                        .rationale_location), 124, *locationPermissions)
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        // Passes 1000 and 10 to LocationUtils and listens for changes. Each change replies to the
        // stored getLocation responder.
        LocationUtils.requestLocationUpdates(1000, 10, object : LocationUtils.LocationListener {
            override fun onLocationChanged(location: Location?) {
                Log.e("xyh", "onLocationChanged: " + location!!.latitude)
                // Builds a fastjson object with two keys. For example, latitude 39.9 and longitude
                // 116.4 are sent as {"longitude":116.4,"latitude":39.9}.
                var jsobj :JSONObject = JSONObject()
                jsobj.set("longitude",location.longitude)
                jsobj.set("latitude",location.latitude)
                Logger.d(jsobj)
                locationCallback?.callback(jsobj)
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

            }

            // Only writes provider, coordinates, altitude, time and address lookups to the log.
            // Nothing is sent to the page.
            override fun onLocationDetail(location: Location?) {
                if (location == null) return
                Log.e("xyh", "定位方式：" + location!!.provider)
                Log.e("xyh", "纬度：" + location!!.latitude)
                Log.e("xyh", "经度：" + location!!.longitude)
                Log.e("xyh", "海拔：" + location!!.altitude)
                Log.e("xyh", "时间：" + location!!.time)
                Log.e("xyh", "国家：" + LocationUtils.getCountry(location!!.latitude, location!!.longitude))
                Log.e("xyh", "获取地理位置：" + LocationUtils.getAddress(location!!.latitude, location!!.longitude))
                Log.e("xyh", "所在地：" + LocationUtils.getPlace(location!!.latitude, location!!.longitude))
                Log.e("xyh", "所在街道：" + LocationUtils.getStreet(location!!.latitude, location!!.longitude))
            }

        })
    }

    private fun registerQrcodeScanHandler() {
        // Stores the responder in the public callback field. If the camera is already allowed, the
        // scanner starts. Otherwise the camera permission is requested with code 123, through the
        // fragment in fragment mode and through the activity otherwise.
        webView.registerHandler(
                "qrcodescan",
                WVJBWebView.WVJBHandler { data, responseCallback ->

                    callback = responseCallback
                    if (checkCameraPermission()) {
                        Logger.d("hasCameraPermission")
                        startCaptureActivity()
                    } else {
                        Logger.d("请求权限")
                        if (cameraThings!!) {
                            EasyPermissions.requestPermissions(
                                    (host as Fragment), context.getString(R.string
                                    .permission_camera),
                                    123,
                                    *arrayOf(Manifest.permission.CAMERA))
                        } else {

                            EasyPermissions.requestPermissions(
                                    (activity), context.getString(R.string
                                    .permission_camera),
                                    123,
                                    *arrayOf(Manifest.permission.CAMERA))
                        }
                    }

                }
        )

    }

    /**
     * Starts the scanner with request code 111. In fragment mode it starts through host, so the
     * result goes to that fragment. The slide transition is applied to the activity in both modes.
     */
    fun startCaptureActivity() {
        Logger.d("cameraThings=" + cameraThings)
        if (cameraThings!!) {
            host!!.startActivityForResult(Intent(activity,CaptureActivity::class.java),111)
            activity.overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
        } else {
            activity.startActivityForResult(Intent(activity,CaptureActivity::class.java),111)
            activity.overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
        }
    }

    private fun checkCameraPermission() = EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA)

    private fun registerVersionHandler() {
        // Replies with the app's version name string.
        webView.registerHandler("getVersion", WVJBWebView.WVJBHandler { data, responseCallback ->
            responseCallback.callback(AppUtils.getAppVersionName())
        })
    }

    private fun registerStatusBarHandler() {
        // Acts only on strings that start with '#' and are not exactly "#FFFFFF". For example,
        // "#FF0000" sets red. Lowercase "#ffffff" passes the check. A bad value such as "#XYZ"
        // makes parseColor throw, and the exception is caught. No reply is sent.
        webView.registerHandler("setStatusBarColor", WVJBWebView.WVJBHandler { data, responseCallback ->
            if (data != null && data.toString().startsWith("#") && data.toString() != "#FFFFFF") {
                try {
                    com.githang.statusbar.StatusBarCompat.setStatusBarColor(
                            activity, Color.parseColor(data.toString()), false
                    )
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        })
    }

    private fun registerLoadHandler() {
        // The data string chooses one of three ways to open LoginActivity, with request codes 100,
        // 103 and 101.
        webView.registerHandler("load", WVJBWebView.WVJBHandler { data, responseCallback ->

            Logger.d("load" + data)

            // On "logoutsuccess", the stored SID is deleted before login opens with isMine set.
            // The current activity is then finished, and app events are posted after that.
            if (data != null && data == "logoutsuccess") {
                Hawk.delete("SID")
                val intent = Intent(context, LoginActivity::class.java)
                intent.putExtra("isMine", true)
                activity.startActivityForResult(intent, 100)
                activity.overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
                activity.finish()

                postAppEvents()

            } else if (data != null && data == "across") {
                // On "across", login opens with the across flag, and the current activity stays
                // open.
                Logger.d("else if=across")
                val intent = Intent(context, LoginActivity::class.java)
                intent.putExtra("across", true)

                activity.startActivityForResult(intent, 103)
                activity.overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
            } else {
                // Any other value, including null, opens a plain login screen.
                activity.startActivityForResult(
                        Intent(activity, LoginActivity::class.java),
                        101)
                activity.overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
            }

        })
    }

    private fun registerCacheHandler() {

        // Replies with CacheUtils' size value for this context.
        webView.registerHandler(
                "getCache",
                WVJBWebView.WVJBHandler { data, responseCallback ->
                    responseCallback.callback(CacheUtils.getCacheSize(context))
                }
        )

    }

    private fun registerClearCacheHandler() {

        // Asks for confirmation first. Only the positive button clears the cache, shows a toast
        // and replies "true". Dismissing or choosing the negative button sends no reply.
        webView.registerHandler(
                "clearCacheFile",
                WVJBWebView.WVJBHandler { data, responseCallback ->
                    MaterialDialog.Builder(context)
                            .title(R.string.clear_cache_title)
                            .content(R.string.clear_cache_content)
                            .positiveText(R.string.agree)
                            .negativeText(R.string.disagree)
                            .onPositive { dialog, _ ->
                                CacheUtils.clearCache(context)
                                context.showCenterToast("清理成功")
                                responseCallback.callback("true")
                            }
                            .show()
                }
        )

    }

    private fun registerKeyboardHandlers() {
        // The try covers only the registration calls. The handler bodies run later, outside this
        // catch.
        try {
            webView.registerHandler(
                    "showkeyboard",
                    WVJBWebView.WVJBHandler { data, responseCallback ->
                        KeyboardUtils.showSoftInput(activity)
                    }
            )

            webView.registerHandler(
                    "hidekeyboard",
                    WVJBWebView.WVJBHandler { data, responseCallback ->
                        KeyboardUtils.hideSoftInput(activity)
                    }
            )
        } catch (e: Exception) {
            Logger.e(e.message!!)
        }

    }

    private fun registerSwitchHandler() {

        // Acts only outside fragment mode. It opens MainActivity with switchData set to the data
        // string; null data becomes "null".
        webView.registerHandler("switch",
                WVJBWebView.WVJBHandler { data, responseCallback ->

                    Logger.d(cameraThings.toString() + data.toString())

                    if (!cameraThings!!) {
                        val intent = Intent(context, MainActivity::class.java)
                        intent.putExtra("switchData", data.toString())
                        context.startActivity(intent)
                    }
                }
        )

    }

    private fun registerShearPlateHandler() {

        // Copies the data's string form, so null data copies "null".
        webView.registerHandler(
                "shearPlate",
                WVJBWebView.WVJBHandler { data, responseCallback ->
                    copyToClipboard(context, data.toString())
                }
        )

    }

    private fun registerWxpayHandler() {

        // The receiver is registered before PayHelper.wxPay runs, so a result broadcast cannot
        // arrive before a listener exists. Any exception is printed and the page gets no reply.
        webView.registerHandler(
                "wxpay",
                WVJBWebView.WVJBHandler { data, responseCallback ->
                    try {
                        Logger.d(data)

                        registerPayReceiverInternal()

                        PayHelper.wxPay(context, data)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
        )
    }

    private fun registerPayReceiverInternal() {
        // A receiver from an earlier pay call that got no result yet gives way to the new one.
        payReceiver?.let { localBroadcastManager?.unregisterReceiver(it) }
        payReceiver = PayReceiver()
        // A fresh filter holds only the pay action. Registration goes through
        // LocalBroadcastManager, so only broadcasts sent inside this app process reach the
        // receiver.
        payIntentFilter = IntentFilter()
        payIntentFilter!!.addAction(WXPayEntryActivity.PAY_ACTION)
        localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager!!.registerReceiver(payReceiver!!, payIntentFilter!!)
    }


    //回退，上一页
    fun registerBackHandler() {

        // In fragment mode the call returns without doing anything. Otherwise, data of "true"
        // after trimming posts RefreshPageEvent before finishing, and any other value just
        // finishes. If finishActivity throws, the activity is finished directly.
        webView.registerHandler(
                "back",
                WVJBWebView.WVJBHandler { data, responseCallback ->

                    try {
                        if (cameraThings!!) {
                            return@WVJBHandler
                        }
                        Logger.d(data)
                        if (data != null && "true" == data.toString().trim()) {
                            org.greenrobot.eventbus.EventBus.getDefault().post(RefreshPageEvent())
                            finishActivity(activity)
                        } else {
                            finishActivity(activity)
                        }
                    } catch (e: Exception) {
                        activity.finish()
                        e.printStackTrace()
                    }

                }
        )

    }


    private fun registerShareHandler() {

        // Opens ShareActivity with the data string, using request code 223 and a bottom-up
        // transition. Failures are printed, and no reply is sent.
        webView.registerHandler("share", WVJBWebView.WVJBHandler { data, responseCallback ->

            try {

                Logger.d(data.toString())

                val intent = Intent(context, ShareActivity::class.java)
                intent.putExtra("data", data.toString())

                (context as Activity).startActivityForResult(intent, 223)

                (context as Activity).overridePendingTransition(R.anim.activity_enter_from_down, R.anim.activity_exit_to_up)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }


    /**
     * Public and not called from init, so these two handlers exist only after an outside call.
     * Both names just post app events.
     */
    fun registerLoginHandlers() {
        webView.registerHandler(
                "loginsuccess",
                WVJBWebView.WVJBHandler { data, responseCallback ->
                    //登录成功
                    postAppEvents()
                })


        webView.registerHandler(
                "logoutsuccess",
                WVJBWebView.WVJBHandler { data: Any?, responseCallback -> //退出成功
                    postAppEvents()
                })

    }

    /**
     * Posts AddCartEvent without reading the data or replying.
     */
    private fun registerAddCartHandler() {

        webView.registerHandler(
                "addcart",
                WVJBWebView.WVJBHandler { data, responseCallback ->
                    //添加购物车
                    org.greenrobot.eventbus.EventBus.getDefault().post(AddCartEvent())
                })

    }

    /**
     * inPresent is sent from native code to the page, and its payload is an empty handler object.
     * disPresent is a real handler: it finishes the activity with a top-down exit transition.
     */
    private fun registerPresentHandlers() {

        // passed as a plain object, so the overload taking Any is used
        webView.callHandler(
                "inPresent", WVJBWebView.WVJBHandler { data, responseCallback ->

        } as Any)

        webView.registerHandler(
                "disPresent"
                , WVJBWebView.WVJBHandler { data, responseCallback ->

            activity.finish()

            (context as Activity).overridePendingTransition(R.anim.activity_enter_from_up, R.anim.activity_exit_to_down)

        })

    }

    private fun push() {

        // Opens WebViewActivity with the data string under the "data" extra, using request code
        // 200.
        webView.registerHandler("push", WVJBWebView.WVJBHandler { data, responseCallback ->

            Logger.d(data.toString())
            val isPresent = "NO"
            val intentSerializableBridge = data.toString()


            val intent = Intent(activity, WebViewActivity::class.java)

            intent.putExtra("data", intentSerializableBridge)

            activity.startActivityForResult(intent, 200)

            if (isPresent == "YES") {
                activity.overridePendingTransition(R.anim.activity_enter_from_down, R.anim.activity_exit_to_up)
            } else {
                activity.overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
            }

        })



    }

    /**
     * Handles the pay result broadcast. It reads errCode, which defaults to -100 when the extra is
     * missing. Code 0 loads the pay-success URL, and -2 calls the page's cancelpay. Any other
     * code, such as -1 or a missing extra, only leads to unregistering.
     */
    inner class PayReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            try {
                val wxpaycode = intent.getIntExtra("errCode", -100)
                Logger.d("wxpaycode=" + wxpaycode + webView.canGoBack())

                when (wxpaycode) {
                    0 ->
                        webView.loadUrl(ApiUrls.getPaySuccessUrl())

                    -2 -> {
                        Logger.d("123123cancel")
                        webView.callHandler(
                                "cancelpay",
                                CancelPayCallback
                        )
                    }
                }
                // Unregisters after the first broadcast, so each wxpay call gets at most one
                // result. The payReceiver field names this instance, since only one receiver is
                // registered at a time.
                localBroadcastManager!!.unregisterReceiver(payReceiver!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Passed to the page's cancelpay; whatever the page sends back is ignored.
     */
    object CancelPayCallback : WVJBWebView.WVJBResponseCallback {
        override fun callback(data: Any?) {
        }
    }

    companion object {
        private val storagePermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        /**
         * Used both for the location permission check and for the location permission request.
         */
        private val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    }

}
