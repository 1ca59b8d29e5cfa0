/*
 * Binds a phone number and SMS-style verification code to a third-party login whose platform,
 * token and openid arrive as intent extras. The send button checks the number, disables itself and
 * requests a code. On success a 60-second countdown keeps the button disabled until it finishes;
 * on failure the button is re-enabled at once. The commit button checks both fields, shows a
 * spinner, sends the bind request on an IO thread and handles the reply on the main thread. A
 * "success" reply calls the home fragment's web view handler and opens MainActivity on its index
 * page.
 */
package com.elsafen.nanbai.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.alibaba.fastjson.JSON
import com.blankj.utilcode.util.KeyboardUtils
import com.github.ybq.android.spinkit.SpinKitView
import com.jaeger.library.StatusBarUtil
import com.orhanobut.logger.Logger
import com.elsafen.nanbai.MainActivity
import com.elsafen.nanbai.R
import com.elsafen.nanbai.api.ApiService
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.api.RetrofitClient
import com.elsafen.nanbai.utils.finishActivity
import com.elsafen.nanbai.utils.setLoadingVisible
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import io.reactivex.android.schedulers.AndroidSchedulers

class BindingPhoneActivity : AppCompatActivity() {
    private var isTimerFinish = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        StatusBarUtil.b(this@BindingPhoneActivity)

        findViewById<Button>(R.id.sendVerificationBtn).setOnClickListener {
            requestVerificationCode()
        }

        findViewById<Button>(R.id.commitBtn).setOnClickListener {
            validateAndSubmit()
        }

        findViewById<LinearLayout>(R.id.toolbar_back).setOnClickListener {
            finishActivity(this)
        }
    }

    override fun onPause() {
        // Hides the soft keyboard whenever this screen is paused, for example when MainActivity is
        // opened after a successful bind.
        KeyboardUtils.hideSoftInput(this)
        super.onPause()
    }

    private fun validateAndSubmit() {
        // The text is used as typed, without trimming, so a field holding only spaces passes the
        // emptiness checks below.
        val phoneNumber = findViewById<EditText>(R.id.phoneNumberEditT).text.toString()
        val verificationCode = findViewById<EditText>(R.id.verificationCodeEdit).text.toString()

        // The phone is checked first, so with both fields empty only the phone toast appears and
        // no request is sent.
        if (phoneNumber.isEmpty()) {
            Toast.makeText(
                this@BindingPhoneActivity,
                "手机号码不能为空",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (verificationCode.isEmpty()) {
            Toast.makeText(
                this@BindingPhoneActivity,
                "验证码不能为空",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        bindPhone(phoneNumber, verificationCode)
    }

    @SuppressLint("CheckResult")
    private fun bindPhone(phoneNumber: String, verificationCode: String) {
        // The spinner is dismissed once any reply, or a failure, arrives.
        setLoadingVisible(this, findViewById<SpinKitView>(R.id.spinKitView), true)
        // A service is built from the client on each call; the non-null assertion below throws if
        // create returns null.
        val service = RetrofitClient
            .getInstance(this, ApiUrls.getBaseUrl())
            .create(ApiService::class.java)
        // A missing extra comes back as null and is passed to the request unchanged.
        val platform = intent.getStringExtra("com.elsafen.nanbai.type")
        val token = intent.getStringExtra("com.elsafen.nanbai.token")
        val openId = intent.getStringExtra("com.elsafen.nanbai.openid")

        Logger.i(platform + "openid=" + openId)

        service!!.bindPhone(
            platform,
            token,
            openId,
            phoneNumber,
            verificationCode
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResponseBody> {
                // The body is read once here; a reply that is not JSON makes parsing throw inside
                // this consumer.
                val responseBody = it.string()
                Logger.i(responseBody)
                val json = JSON.parseObject(responseBody)
                val msg: String? = json.getString("result")
                setLoadingVisible(this, findViewById(R.id.spinKitView), false)
                // Only the exact result "success" navigates; any other result just hides the
                // spinner and leaves the user here with no message.
                if (msg == "success") {
                    // Throws if MainActivity's home fragment has not been set.
                    MainActivity.mHomeFragment!!.getWebView().callHandler("sensorslogin")
                    startActivity(
                        Intent(
                            this@BindingPhoneActivity,
                            MainActivity::class.java
                        ).apply {
                            putExtra("switchData", "index")
                        }
                    )
                }
            }, Consumer<Throwable> {
                // A failed request only hides the spinner and logs the error; the user sees no
                // toast.
                setLoadingVisible(this, findViewById(R.id.spinKitView), false)
                ErrorLogger.accept(it)
            })
    }

    @SuppressLint("CheckResult")
    private fun sendVerificationCode(phoneNumber: String) {
        val service = RetrofitClient
            .getInstance(this, ApiUrls.getBaseUrl())
            .create(ApiService::class.java)
        // Work runs on an IO thread and results return on the main thread, so the button and toast
        // can be touched safely in the callbacks.
        service!!.getVerificationCode(phoneNumber)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResponseBody> {
                val responseBody = it.string()
                Logger.i(responseBody)
                val json = JSON.parseObject(responseBody)
                val result = json.getString("result")
                // The "data" field is toasted for both success and failure replies.
                val message = json.getString("data")
                if (result == "success") {
                    // On success the button stays disabled while the countdown runs; otherwise it
                    // is re-enabled so the user can retry.
                    setSendButtonState(false)
                    startCountdown()
                } else {
                    setSendButtonState(true)
                }
                Toast.makeText(
                    this@BindingPhoneActivity,
                    message,
                    Toast.LENGTH_SHORT
                ).show()
            }, Consumer<Throwable> {
                // The button was disabled before the request, so it must be re-enabled here or it
                // would stay locked after a network error.
                setSendButtonState(true)
                MessageErrorLogger.accept(it)
            })
    }

    private fun requestVerificationCode() {
        val phoneNumber = findViewById<EditText>(R.id.phoneNumberEditT).text.toString()

        if (phoneNumber.isEmpty()) {
            Toast.makeText(
                this@BindingPhoneActivity,
                "手机号码不能为空",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val sendBtn = findViewById<Button>(R.id.sendVerificationBtn)
        // Disabling before the call means a second tap cannot send another request while one is
        // pending or the countdown runs.
        if (sendBtn.isEnabled) {
            setSendButtonState(false)
            sendVerificationCode(phoneNumber)
        }
    }

    /**
     * The enabled flag and the background always change together, yellow when enabled and the
     * inactive drawable when disabled.
     */
    private fun setSendButtonState(enabled: Boolean) {
        if (enabled) {
            findViewById<Button>(R.id.sendVerificationBtn).apply {
                isEnabled = true
            }
            findViewById<Button>(R.id.sendVerificationBtn).setBackgroundResource(R.mipmap.ic_rectangle_yellow)
        } else {
            findViewById<Button>(R.id.sendVerificationBtn).apply {
                isEnabled = false
            }
            findViewById<Button>(R.id.sendVerificationBtn).setBackgroundResource(R.drawable.button_unactive)
        }
    }

    private fun startCountdown() {
        setSendButtonState(false)
        isTimerFinish = false

        // Runs 60000 ms with a tick every 100 ms; the label shows whole seconds by truncating
        // division, so 45300 ms left shows 45.
        object : CountDownTimer(60000, 100) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                val secondsRemaining = millisUntilFinished / 1000
                findViewById<Button>(R.id.sendVerificationBtn).text = "等待($secondsRemaining)"
            }

            /**
             * When the countdown ends, the button is enabled again and relabelled so the user can
             * ask for a new code.
             */
            override fun onFinish() {
                isTimerFinish = true
                setSendButtonState(true)
                findViewById<Button>(R.id.sendVerificationBtn).apply {
                    text = "重新获取"
                }
            }
        }.start()
    }
}
