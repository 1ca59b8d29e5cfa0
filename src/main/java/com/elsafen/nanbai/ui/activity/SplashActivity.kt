/*
 * Shows a splash screen and decides where the app goes next. On the first run it hands off to
 * GuideActivity. Otherwise it fetches a start picture URL from the API and shows it with Glide.
 * When that request ends, whether it succeeds or fails, it checks storage permissions. Once they
 * are granted, a two-second timer opens MainActivity. The network call and the timer share one
 * CompositeDisposable, which onDestroy clears.
 */
package com.elsafen.nanbai.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.Logger
import com.elsafen.nanbai.MainActivity
import com.elsafen.nanbai.R
import com.elsafen.nanbai.api.ApiService
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.api.RetrofitClient
import com.elsafen.nanbai.base.BaseActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_splash.imageView
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import java.util.concurrent.TimeUnit

class SplashActivity : BaseActivity() {
    /**
     * Holds both the picture request and the delay timer, so clearing it stops their callbacks
     * once the activity is gone.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        initStatusBar()
    }

    private fun initStatusBar() {
        // Hawk returns the default true when the key was never stored, so a fresh install takes
        // the guide branch.
        val isFirst = Hawk.get<Boolean>("isFirst", true)
        if (!isFirst) {
            initBackButton()
        } else {
            // Finishing here removes the splash from the back stack, so Back from the guide does
            // not return to it.
            startActivity(Intent(this@SplashActivity, GuideActivity().javaClass))
            finish()
        }
    }

    @SuppressLint("CheckResult")
    private fun initBackButton() {
        // The `!!` throws at once if create hands back null.
        val retrofit = RetrofitClient.getInstance(this, ApiUrls.getBaseUrl()).create(ApiService::class.java)!!
        disposables.add(retrofit.getStartPicture()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { t ->
                    val json = t.string()

                    // getJSONObject returns null for an absent key, which is what lets the checks
                    // below pick a variant; an absent "data" makes the chain throw, and RxJava
                    // routes that to the error callback.
                    val android_StartPicture = JSONObject.parseObject(json)
                        .getJSONObject("data")
                        .getJSONObject("Android_StartPicture")

                    val android_StartPicture2x = JSONObject.parseObject(json)
                        .getJSONObject("data")
                        .getJSONObject("Android_StartPicture2x")

                    val android_StartPicture3x = JSONObject.parseObject(json)
                        .getJSONObject("data")
                        .getJSONObject("Android_StartPicture3x")

                    val android_StartPicture4x = JSONObject.parseObject(json)
                        .getJSONObject("data")
                        .getJSONObject("Android_StartPicture4x")

                    // Prefer the 2x picture, then 3x, 1x and 4x
                    var url: String? = null
                    // For example, a response holding only Android_StartPicture3x and
                    // Android_StartPicture loads the 3x "default" URL.
                    if (android_StartPicture2x != null) {
                        url = android_StartPicture2x.getString("default")
                    } else if (android_StartPicture3x != null) {
                        url = android_StartPicture3x.getString("default")
                    } else if (android_StartPicture != null) {
                        url = android_StartPicture.getString("default")
                    } else if (android_StartPicture4x != null) {
                        url = android_StartPicture4x.getString("default")
                    }

                    // url stays null when no variant exists or its "default" is missing; the
                    // layout's own image then stays on screen.
                    if (url != null) {
                        Glide.with(this@SplashActivity)
                            .load(url)
                            .into(imageView)
                    }
                },
                { t -> t.printStackTrace();storageAndPhoneTask() },
                { storageAndPhoneTask() }
            ))
    }

    @SuppressLint("CheckResult")
    private fun initToolbar() {
        // The timer emits once after 2000 ms on a background scheduler; observeOn brings the
        // navigation back to the main thread.
        disposables.add(Observable.timer(2000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            // A negative request code means no result is delivered back here.
            startActivityForResult(Intent(this@SplashActivity, MainActivity::class.java), -1)
            overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
            finish()
        })
    }

    companion object {
        private val storagePermissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    private fun hasStoragePermissions(): Boolean {
        return EasyPermissions.hasPermissions(this, *storagePermissions)
    }

    /**
     * EasyPermissions calls this method again when request code 1 is fully granted, which is why
     * the request below also uses 1.
     */
    @AfterPermissionGranted(1)
    fun storageAndPhoneTask() {
        if (hasStoragePermissions())
            initToolbar()
        else
            EasyPermissions.requestPermissions(
                this,
                this@SplashActivity.getString(R.string.permission_storage),
                1,
                *storagePermissions
            )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Coming back with request code 16061 restarts the delayed navigation without checking
            // permissions again.
            16061 -> {
                Logger.d("onActivityResult")
                initToolbar()
            }
        }
    }

    override fun onDestroy() {
        // Disposing before super stops a pending timer from starting MainActivity after the splash
        // is destroyed.
        disposables.clear()
        super.onDestroy()
    }
}
