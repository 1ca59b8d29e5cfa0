/*
 * Hosts four bottom-navigation tabs, each a fragment that is created the first time it is chosen
 * and afterwards shown or hidden inside one transaction by showFragment. Choosing a tab records it
 * in the companion's currentTab, which onSaveInstanceState saves and onCreate restores; choosing
 * the current tab again reloads that tab's start URL. The mine tab first runs a login check over
 * Retrofit and otherwise opens LoginActivity, whose result code 202 on request 100 shows the tab.
 * Two update paths, a server JSON check and an SDK listener, fill the same dialog and store the
 * APK URL that downloadApk reads once storage permission is held.
 */
package com.elsafen.nanbai

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.FragmentTransaction
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.alibaba.fastjson.JSONObject
import com.baidu.autoupdatesdk.AppUpdateInfo
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.orhanobut.logger.Logger
import com.pgyersdk.crash.PgyCrashManager
import com.tencent.smtt.sdk.CookieManager
import com.elsafen.nanbai.api.ApiService
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.api.RetrofitClient
import com.elsafen.nanbai.base.BaseActivity
import com.elsafen.nanbai.ui.account.CartFragment
import com.elsafen.nanbai.ui.account.CategoryFragment
import com.elsafen.nanbai.ui.account.HomeFragment
import com.elsafen.nanbai.ui.account.MineFragment
import com.elsafen.nanbai.ui.activity.LoginActivity
import com.elsafen.nanbai.utils.ApkDownloader
import com.elsafen.nanbai.utils.formatFileSize
import com.elsafen.nanbai.utils.openLinkInBrowser
import com.elsafen.nanbai.utils.openMarket
import com.elsafen.nanbai.utils.setLoadingVisible
import com.elsafen.nanbai.view.ProgressBarUpdate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.AfterPermissionGranted
import okhttp3.ResponseBody

class MainActivity : BaseActivity() {
    /**
     * Per-instance tab fragments, null until showFragment first creates them; the home fragment
     * lives in the companion instead.
     */
    private var mCategoryFragment: CategoryFragment? = null
    private var mCartFragment: CartFragment? = null
    private var mMineFragment: MineFragment? = null

    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show it.
     */
    private var lastBackPressTime: Long = 0

    /**
     * Returning true lets the navigation view mark the item as selected, and unknown ids return
     * false. The mine item does not set currentTab here, and its fragment may not appear at once
     * because openMineTab waits for an asynchronous login check.
     */
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                currentTab = R.id.navigation_home
                showFragment(R.id.navigation_home)

                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_category -> {
                currentTab = R.id.navigation_category

                showFragment(R.id.navigation_category)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_cart -> {
                currentTab = R.id.navigation_cart
                showFragment(R.id.navigation_cart)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_mine -> {
                openMineTab()
                return@OnNavigationItemSelectedListener true
            }
        }

        false
    }

    // Reselecting a tab reloads the start page of its fragment
    private val navigationReselectListener = BottomNavigationView.OnNavigationItemReselectedListener {
        when (it.itemId) {
            R.id.navigation_home -> {
                // The null-checked call skips any tab whose fragment has not been created yet.
                mHomeFragment?.getWebView()?.loadUrl(ApiUrls.homeUrl())


            }
            R.id.navigation_category -> {

                mCategoryFragment?.getWebView()?.loadUrl(ApiUrls.categoryUrl())
            }
            R.id.navigation_cart -> {
                mCartFragment?.getWebView()?.loadUrl(ApiUrls.cartUrl())
            }
            R.id.navigation_mine -> {
                mMineFragment?.getWebView()?.loadUrl(ApiUrls.mineUrl())
            }
        }
    }

    /**
     * Shows the spinner, then sends the WebView cookie for the cookie URL to checkLogin. A body
     * containing "success" shows the mine fragment. Any other body opens LoginActivity with
     * request code 100, and onActivityResult handles its 202 result. On an error the spinner is
     * hidden and the message is logged.
     */
    @SuppressLint("CheckResult")
    private fun openMineTab() {
        Logger.d("检查登录")
        setLoadingVisible(this, spinKitView, true)
        RetrofitClient.getInstance(this, ApiUrls.getBaseUrl()).create(ApiService::class.java).apply {
            // A missing cookie becomes an empty string, so the check is still sent and the
            // server's answer decides.
            val cookie = CookieManager.getInstance().getCookie(ApiUrls.cookieUrl()) ?: ""
            if (cookie != null) {
                // The request runs on the io scheduler, and the result is handled on the main
                // thread, where the fragment transaction and view changes happen.
                checkLogin(cookie).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ ad ->
                            spinKitView.visibility = View.GONE
                            // A ResponseBody can be read only once, so the text is kept in
                            // response for the check.
                            val response = ad.string()
                            if (ad != null && response.contains("success")) {
                                showFragment(R.id.navigation_mine)
                            } else {
                                val intent = Intent(this@MainActivity, LoginActivity::class.java)
                                // The isMine extra marks this launch as coming from the mine tab.
                                intent.putExtra("isMine", true)
                                startActivityForResult(intent, 100)
                                overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
                            }
                        }, {
                            setLoadingVisible(this@MainActivity, spinKitView, false)
                            Logger.e(it.message ?: it.toString())
                        })
            }

        }
    }

    /**
     * Hides every tab fragment created so far within the caller's transaction, leaving
     * showFragment to reveal only the chosen one; nothing is committed here.
     */
    private fun hideFragments(transaction: FragmentTransaction) {
        mHomeFragment?.let {
            transaction.hide(it)
        }

        mCategoryFragment?.let {
            transaction.hide(it)
        }

        mCartFragment?.let {
            transaction.hide(it)
        }

        mMineFragment?.let {
            transaction.hide(it)
        }
    }

    /**
     * Within one transaction, hides all tabs, then shows the fragment for tagId. If that fragment
     * does not exist, it is created with its start URL and added to the container under a tag.
     * Committing once at the end makes the hide and the show take effect together. An id that
     * matches none of the four tabs only hides everything.
     */
    private fun showFragment(tagId: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        hideFragments(transaction)
        when (tagId) {
            R.id.navigation_home -> {
                // transaction.show queues the show and returns the transaction, so the condition
                // holds whenever a usable fragment exists, and return@let then skips the creation
                // branch.
                mHomeFragment.let {
                    // One left from a destroyed activity is not added: a new one replaces it.
                    if (it != null && it.isAdded && transaction.show(it) != null)
                        return@let
                    else {
                        // The new fragment is stored before it is added, so later calls show this
                        // one instead of creating another.
                        HomeFragment.newInstance(ApiUrls.homeUrl()).let { fragment ->
                            mHomeFragment = fragment
                            transaction.add(R.id.container, fragment, "home")
                        }
                    }
                }
            }
            R.id.navigation_category -> {
                mCategoryFragment.let {
                    // No isAdded test is needed here because these fields belong to this activity
                    // instance and start out null in a new one.
                    if (it != null && transaction.show(it) != null)
                        return@let
                    else {
                        CategoryFragment.newInstance(ApiUrls.categoryUrl()).let { fragment ->
                            mCategoryFragment = fragment
                            transaction.add(R.id.container, fragment, "category")
                        }
                    }
                }

            }
            R.id.navigation_cart -> {
                mCartFragment.let {
                    if (it != null && transaction.show(it) != null)
                        return@let
                    else {
                        CartFragment.newInstance(ApiUrls.cartUrl()).let { fragment ->
                            mCartFragment = fragment
                            transaction.add(R.id.container, fragment, "cart")
                        }
                    }
                }
            }
            R.id.navigation_mine -> {
                mMineFragment.let {
                    if (it != null && transaction.show(it) != null)
                        return@let
                    else {
                        MineFragment.newInstance(ApiUrls.mineUrl()).let { fragment ->
                            mMineFragment = fragment
                            transaction.add(R.id.container, fragment, "mine")
                        }
                    }
                }
            }
        }
        transaction.commit()
    }

    /**
     * Setting selectedItemId runs navigationListener, so a switchData extra switches tabs as if
     * the item were tapped. For example, "cart" selects the cart tab, and "member" goes through
     * the mine login check. Any other value leaves the tab unchanged.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val switchData = intent!!.getStringExtra("switchData")
        when (switchData) {
            index -> this.navigation.selectedItemId = R.id.navigation_home

            category -> this.navigation.selectedItemId = R.id.navigation_category

            cart -> this.navigation.selectedItemId = R.id.navigation_cart

            member -> this.navigation.selectedItemId = R.id.navigation_mine
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        // Publishes this instance through the companion's instance getter; each newly created
        // activity replaces the previous one.
        mainActivity = this

        PgyCrashManager.register()

        // Restores the tab saved under currTabIndex. On a fresh start, currentTab keeps its
        // companion value, which is home by default.
        savedInstanceState?.let {
            currentTab = it.getInt("currTabIndex")
        }

        navigation.setOnNavigationItemSelectedListener(navigationListener)
        navigation.setOnNavigationItemReselectedListener(navigationReselectListener)

        com.baidu.autoupdatesdk.b_2.a(this, UpdateListener(), false)

        // The listeners are attached first, so setting the restored tab goes through them;
        // showFragment(currentTab) then makes sure that tab's fragment is shown.
        navigation.selectedItemId = currentTab
        showFragment(currentTab)
        checkUpdate()
    }


    /**
     * Shared by both update paths: the most recently built dialog, its content view and the APK
     * URL to fetch. downloadApk reads view and appUrl, so it must run only after a dialog has been
     * built and appUrl set.
     */
    private lateinit var dialogUp: Dialog
    private lateinit var view: View
    private lateinit var appUrl: String

    /**
     * Fetches update info from the server and shows the update dialog when it describes a newer
     * build; errors go to PrintStackTraceConsumer and completion to EmptyAction.
     */
    @SuppressLint("CheckResult", "SetTextI18n")
    private fun checkUpdate() {
        val retrofitClient = RetrofitClient.getInstance(this, ApiUrls.getBaseUrl())
        val apiService = retrofitClient.create(ApiService::class.java)
        apiService.checkUpdate().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t: ResponseBody ->

                    val json = JSONObject.parseObject(t.string()).getJSONObject("data")
                    val versionCode = json.getString("versionCode")
                    val versionName = json.getString("versionName")
                    val appSize = json.getString("appSize")
                    val apkUrl = json.getString("apkUrl")
                    val appDes = json.getString("appDes")


                    val internalUpdate = json.getString("Internalupdate")
                    val jumpLink = json.getString("JumpToBrowserLinks")
                    // Both tests must pass. For example, installed code 5 against a server
                    // versionCode of "7" with a different name shows the dialog, while "5", or a
                    // matching versionName, shows nothing.
                    if (AppUtils.getAppVersionCode() < versionCode.toInt()) {

                        if (AppUtils.getAppVersionName() != versionName) {

                            Logger.d(AppUtils.getAppVersionCode() < versionCode.toInt())
                            Logger.d(AppUtils.getAppVersionName() == versionName)

                            // Each call builds a new dialog and replaces dialogUp and view, so
                            // downloadApk acts on the latest one.
                            dialogUp = Dialog(this, R.style.UpdateDialog)
                            view = layoutInflater.inflate(R.layout.dialog_update, null)
                            dialogUp.setContentView(view)

                            val dialogWindow = dialogUp.window
                            val lp = dialogWindow.attributes
                            // The dialog takes 70% of the screen width; for example, a
                            // 1080-pixel-wide screen gives 756.
                            lp.width = (ScreenUtils.getScreenWidth() * 0.7f).toInt()
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                            lp.gravity = Gravity.CENTER
                            dialogWindow.attributes = lp
                            dialogUp.show()


                            view.findViewById<TextView>(R.id.tv_title).text = "是否升级到V$versionName" + "版本?"
                            view.findViewById<TextView>(R.id.tv_size).text = "新版本大小:" + appSize

                            // The server text marks line breaks with <br>, and they become
                            // newlines for the TextView.
                            val des = appDes.replace("<br>", "\n")
                            view.findViewById<TextView>(R.id.tv_description).text = des

                            view.findViewById<ImageButton>(R.id.ib_close).setOnClickListener { dialogUp.dismiss() }
                            view.findViewById<android.widget.Button>(R.id.btn_update).setOnClickListener {


                                // An Internalupdate of exactly "false" opens JumpToBrowserLinks in
                                // a browser, but only when that link starts with http. Any other
                                // value, including a missing one, downloads apkUrl inside the app.
                                if (internalUpdate != null && internalUpdate == "false") {
                                    if (jumpLink != null && jumpLink.startsWith("http")) {
                                        openLinkInBrowser(this, jumpLink)
                                    }
                                } else {
                                    // appUrl must be set before the call, because
                                    // downloadApkWithPermission may start the download at once.
                                    appUrl = apkUrl
                                    downloadApkWithPermission()
                                }
                            }

                            // The updateNormal text goes to the app market through openMarket
                            // instead of downloading.
                            view.findViewById<TextView>(R.id.updateNormal).setOnClickListener {


                                openMarket(this)
                            }
                        }
                    }
                }, PrintStackTraceConsumer, EmptyAction)

    }

    /**
     * Saves currentTab under currTabIndex, the key that onCreate reads back.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle?) {
        if (navigation != null) {
            outState!!.putInt("currTabIndex", currentTab)
        }

    }

    /**
     * Only result code 202 for request 100, the login screen opened by openMineTab, shows the mine
     * tab; any other result keeps the current tab.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 202 && requestCode == 100) {

            showFragment(R.id.navigation_mine)
        }
    }

    /**
     * Two presses within 3 seconds exit the app. The first press shows the exit toast and records
     * its time, and a press less than 3000 ms later exits. For example, presses at t=10000 and
     * t=12000 exit, while presses at t=10000 and t=13500 just show the toast again.
     */
    override fun onBackPressed() {
        try {

            if (System.currentTimeMillis() - lastBackPressTime >= 3000) {
                val toast = Toast.makeText(this, getString(R.string.exit_app), Toast.LENGTH_SHORT)
                toast.show()
                lastBackPressTime = System.currentTimeMillis()
            } else {
                // exitApp runs before super.onBackPressed, and an exception from either is logged
                // rather than thrown.
                AppUtils.exitApp()
                super.onBackPressed()
            }
        } catch (e: Exception) {
            Logger.d(e.message)
            e.printStackTrace()
        }

    }

    /**
     * State kept here outlives any single activity instance: the published activity, currentTab,
     * the home fragment and the switchData keys.
     */
    companion object {
        const val RC_STORAGE_PERM = 302

        @SuppressLint("StaticFieldLeak")
        lateinit var mainActivity: MainActivity
        val instance: MainActivity
            get() = mainActivity
        /**
         * Values that onNewIntent compares against the switchData extra.
         */
        var index: String = "index"
        var category: String = "category"
        var cart: String = "cart"
        var member: String = "member"

        /**
         * Set by the navigation listener and restored from saved state; home by default.
         */
        var currentTab = R.id.navigation_home

        /**
         * Because it lives in the companion, this can still point to a fragment of a destroyed
         * activity, which is why showFragment checks isAdded before reusing it.
         */
        var mHomeFragment: HomeFragment? = null

        /**
         * Fixed tag strings; mineTag matches the tag that showFragment gives the mine fragment.
         */
        fun loginResultTag() = "home"

        fun mineTag() = "mine"
    }

    /**
     * Passed to com.baidu.autoupdatesdk.b_2.a in onCreate. When called with non-null info, it
     * builds the same dialog as checkUpdate, replaces dialogUp and view, and its update button
     * always downloads appUpdateInfo.appUrl inside the app.
     */
    inner class UpdateListener : com.baidu.autoupdatesdk.c_2 {
        @SuppressLint("SetTextI18n")
        override fun a(appUpdateInfo: AppUpdateInfo?, manualUpdate: com.baidu.autoupdatesdk.a_2?) {
            try {

                // Returns without building a dialog when no info is given.
                if (appUpdateInfo == null) return
                dialogUp = Dialog(this@MainActivity, R.style.UpdateDialog)
                view = layoutInflater.inflate(R.layout.dialog_update, null)
                dialogUp.setContentView(view)

                val dialogWindow = dialogUp.window
                val lp = dialogWindow.attributes
                lp.width = (ScreenUtils.getScreenWidth() * 0.7f).toInt()
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                lp.gravity = Gravity.CENTER
                dialogWindow.attributes = lp
                dialogUp.show()

                view.findViewById<TextView>(R.id.tv_title).text = "是否升级到" + appUpdateInfo.b() + "版本?"
                view.findViewById<TextView>(R.id.tv_size).text = "新版本大小:" + appUpdateInfo.e().formatFileSize()

                val des = appUpdateInfo.appChangeLog.replace("<br>", "\n")
                view.findViewById<TextView>(R.id.tv_description).text = des

                view.findViewById<ImageButton>(R.id.ib_close).setOnClickListener { dialogUp.dismiss() }
                view.findViewById<Button>(R.id.btn_update).setOnClickListener {
                    appUrl = appUpdateInfo.appUrl
                    downloadApkWithPermission()
                }

                view.findViewById<TextView>(R.id.updateNormal)
                        .setOnClickListener { openMarket(this@MainActivity) }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


    }

    @AfterPermissionGranted(RC_STORAGE_PERM)
    @SuppressLint("ObsoleteSdkInt")
    private fun downloadApkWithPermission() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            downloadApk()
        } else {
            @SuppressLint("ObsoleteSdkInt")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                EasyPermissions.requestPermissions(this, getString(R.string.permission_storage), RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            }

        }
    }


    /**
     * Swaps the update button for the progress bar in the current dialog view, then starts
     * ApkDownloader with appUrl. The file name carries the current milliseconds, so each download
     * gets its own name; for example, time 123456 gives nnbh123456.apk.
     */
    private fun downloadApk() {
        try {


            val numberProgressBar = view.findViewById<ProgressBarUpdate>(R.id.number_progress_bar)
            numberProgressBar.visibility = View.VISIBLE
            val updateBtn = view.findViewById<android.widget.Button>(R.id.btn_update)
            updateBtn.visibility = View.GONE
            ApkDownloader(applicationContext).apply {

                val fileTime = TimeUtils.getNowMills()
                Logger.d(fileTime)
                download(this@MainActivity, appUrl, "nnbh$fileTime.apk", true, dialogUp)


                // The listener is set after download is called. Each progress value is multiplied
                // by 100 for the bar, so 0.42 shows as 42.
                setDownloadProgressListener(object : ApkDownloader.DownloadProgressListener {
                    override fun onProgress(progress: Float) {
                        numberProgressBar.progress = (progress * 100).toInt()

                    }

                })

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
