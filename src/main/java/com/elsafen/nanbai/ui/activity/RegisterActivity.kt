/*
 * Runs the phone registration screen: five text fields, a captcha image, a send-code button with a
 * 60-second countdown, and a submit button. Text watchers recompute the enabled state of both
 * buttons on every edit, while the sendEnabled flag keeps the send button off until the countdown
 * finishes. Requesting a code posts the phone number and image captcha, then either starts the
 * countdown or fetches a new captcha. Submitting posts all fields and, on success, calls a handler
 * on the home web view, posts LoginSuccessEvent and closes the page. Every network call runs on
 * the io scheduler and delivers its result on the main thread, where the views are touched.
 */
package com.elsafen.nanbai.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.RegexUtils
import com.bumptech.glide.Glide
import com.alibaba.fastjson.JSONException as p
import com.jaeger.library.StatusBarUtil
import com.orhanobut.logger.Logger
import com.elsafen.nanbai.MainActivity
import com.elsafen.nanbai.R
import com.elsafen.nanbai.api.ApiService
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.api.RetrofitClient
import com.elsafen.nanbai.event.LoginSuccessEvent
import com.elsafen.nanbai.utils.finishActivity
import com.elsafen.nanbai.utils.setLoadingVisible

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus

class RegisterActivity : AppCompatActivity() {

    /**
     * True except while the send-code countdown runs: startCountdown clears it, onFinish sets it
     * back, and the phone watcher enables the send button only while it holds.
     */
    private var sendEnabled=true
    /**
     * Null until the first successful code request starts a countdown; a later countdown replaces
     * the reference.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onPause() {
        // Closes the soft keyboard each time the screen leaves the foreground.
        KeyboardUtils.hideSoftInput(this)
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        StatusBarUtil.a(this)
        // The phone field gets its own watcher, which also drives the send button and the clear
        // icon; the other four fields only refresh the submit button.
        findViewById<EditText>(R.id.phoneNumberEditT).addTextChangedListener(createPhoneWatcher())
        findViewById<EditText>(R.id.verificationEdit).addTextChangedListener(createButtonStateWatcher())
        findViewById<EditText>(R.id.verificationCodeEdit).addTextChangedListener(createButtonStateWatcher())
        findViewById<EditText>(R.id.loginPasswordEdit).addTextChangedListener(createButtonStateWatcher())
        findViewById<EditText>(R.id.confirmPasswordEditT).addTextChangedListener(createButtonStateWatcher())
        // Fetches the first captcha image as soon as the layout is set; tapping the image later
        // asks for a fresh one.
        loadVerificationImage()
        findViewById<ImageView>(R.id.getVerificationImg).setOnClickListener {
            refreshVerificationImage()
        }
        findViewById<Button>(R.id.sendVerificationBtn).setOnClickListener {
            requestVerification()
        }
        findViewById<Button>(R.id.commitBtn).setOnClickListener {
            submitRegistration()
        }

        findViewById<TextView>(R.id.userAgreement).setOnClickListener {
            // The agreement page gets its settings as a JSON string in the extra named data, such
            // as {"url": <agreement url>, "style": "style02"}.
            val obj = JSONObject()
            obj["url"] = ApiUrls.userAgreementUrl()
            obj["style"] = "style02"
            val msg = obj.toString()
            val launcher = this
            val intent = Intent(launcher, WebViewActivity::class.java)
            intent.putExtra("data", msg)
            launcher.startActivityForResult(intent, 200)
            if (if ("NO" == "YES") true else false) {
                launcher.run {  overridePendingTransition(R.anim.activity_enter_from_down, R.anim.activity_exit_to_up)}
            } else {
                launcher.run {
                    overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
                }
            }

        }
        findViewById<LinearLayout>(R.id.toolbar_back).setOnClickListener {
            finishActivity(this)
        }
    }

    override fun onDestroy() {
        Logger.d("onDestroy=")
        countDownTimer?.cancel()
        super.onDestroy()
    }

    private fun requestVerification() {
        // Trimmed here, so a number typed with surrounding spaces still passes the mobile check.
        val phoneNumber = findViewById<EditText>(R.id.phoneNumberEditT).text.toString().trim()
        val code = findViewById<EditText>(R.id.verificationEdit).text.toString().trim()
        if (!RegexUtils.isMobileExact(phoneNumber)) {
            Toast.makeText(this, "手机号码格式不正确", Toast.LENGTH_SHORT).show()
        } else if (code.isEmpty()) {
            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show()
        } else {
            // Disabled before the request so repeated taps cannot send twice; verifyCode
            // re-enables it only when the server answers with an error.
            setSendButtonEnabled(false)
            verifyCode(phoneNumber, code)
        }
    }

    private fun submitRegistration() {
        // Unlike in requestVerification these values are not trimmed, so a phone number with a
        // leading space fails the check below.
        val phoneNumber = findViewById<EditText>(R.id.phoneNumberEditT).text.toString()
        val code = findViewById<EditText>(R.id.verificationCodeEdit).text.toString()
        val password = findViewById<EditText>(R.id.loginPasswordEdit).text.toString()
        val confirmPassword = findViewById<EditText>(R.id.confirmPasswordEditT).text.toString()
        // The request is only reached when the box is checked, so the value sent is always "true".
        val agree = if (findViewById<CheckBox>(R.id.agreeRB).isChecked) "true" else "false"

        // Checks run in order and stop at the first failure with one toast; the SMS code is not
        // checked here because the submit button stays disabled until every field has text.
        if (!RegexUtils.isMobileExact(phoneNumber)) {
            Toast.makeText(this, "手机号码格式不正确!", Toast.LENGTH_SHORT).show()
        } else if (password.isEmpty()) {
            Toast.makeText(this, "密码不能为空!", Toast.LENGTH_SHORT).show()
        } else if (confirmPassword.isEmpty()) {
            Toast.makeText(this, "确认密码不能为空!", Toast.LENGTH_SHORT).show()
        } else if (!findViewById<CheckBox>(R.id.agreeRB).isChecked) {
            Toast.makeText(this, "请阅读并同意用户协议", Toast.LENGTH_SHORT).show()
        } else {
            // The spinner is hidden again in the finally block after a response body, or in the
            // error consumer after a failed request.
            setLoadingVisible(this, findViewById(R.id.spinKitView), true)
            Logger.d("调用注册接口")
            val service = RetrofitClient.getInstance(this, ApiUrls.getBaseUrl()).create(ApiService::class.java)
            Logger.d(agree)
            service!!.register(phoneNumber, code, password, confirmPassword, agree)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ResponseBody> { response ->
                    try {
                        val stResp = response.string()
                        Logger.d(stResp)
                        // The reply is read as a JSON object. Error is tested before success, so a
                        // body with both shows only the error, and a body with neither just hides
                        // the spinner.
                        val jsonObject = JSONObject.parseObject(stResp)
                        val errorInfo = jsonObject.getString("error")
                        val successInfo = jsonObject.getString("success")
                        if (errorInfo != null) {
                            // 错误信息处理
                            Toast.makeText(this, errorInfo, Toast.LENGTH_SHORT).show()
                        } else if (successInfo != null) {
                            // 成功信息处理
                            Toast.makeText(this, successInfo, Toast.LENGTH_SHORT).show()
                            // 触发登录成功事件 (EventBus)
                            MainActivity.mHomeFragment!!.getWebView().callHandler("sensorslogin")
                            // Posted on the default EventBus right after the home web view handler
                            // call and before finish closes this page.
                            EventBus.getDefault().post(LoginSuccessEvent())
                            // 关闭当前页面
                            finish()
                        }
                    } catch (e3: p) {
                        // Only the fastjson JSONException imported as p is caught here; the
                        // finally block still hides the spinner.
                        Logger.e(e3.message!!)
                    } finally {
                        setLoadingVisible(this, findViewById(R.id.spinKitView), false)
                    }
                }, Consumer<Throwable> { throwable ->
                    setLoadingVisible(this, findViewById(R.id.spinKitView), false)
                    // Network or HTTP failures only hide the spinner and log the message; no toast
                    // is shown.
                    Logger.e(throwable.message.toString())
                })
        }
    }
    /**
     * Posts the phone number and the typed image captcha to sendSmsCode and handles the JSON reply
     * on the main thread; the Disposable returned by subscribe is not kept.
     */
    @SuppressLint("CheckResult")
    private fun verifyCode(phoneNumber: String, code: String) {
        val retrofit = RetrofitClient.getInstance(this, ApiUrls.getBaseUrl())
        val apiService = retrofit.create(ApiService::class.java)
        apiService!!.sendSmsCode(phoneNumber, code)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<ResponseBody> {
                override fun accept(response: ResponseBody) {
                    try {
                        val responseBodyString = response.string()
                        Logger.d(responseBodyString)
                        val jsonObject = JSONObject.parseObject(responseBodyString)
                        val errorInfo = jsonObject.getString("error")
                        val successInfo = jsonObject.getString("success")
                        if (errorInfo != null) {
                            Toast.makeText(this@RegisterActivity, errorInfo, Toast.LENGTH_SHORT).show()
                            // A rejected request loads a new captcha image and gives the send
                            // button back, so the user can type the new captcha and try again.
                            refreshVerificationImage()
                            setSendButtonEnabled(true)
                        } else if (successInfo != null) {
                            // Success starts the 60-second countdown, which keeps the send button
                            // disabled until it finishes.
                            startCountdown()
                            Toast.makeText(this@RegisterActivity, successInfo, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: p) {
                        // A body that is not JSON is only logged. Like a failed request sent to
                        // SendCodeErrorHandler, it leaves the send button disabled until the phone
                        // field is edited.
                        Logger.e(e.message!!)
                    }
                }
            }, SendCodeErrorHandler)
    }

    private fun startCountdown() {
        // Both the button and the flag go off: the flag stops the phone watcher from re-enabling
        // the button while the timer runs.
        setSendButtonEnabled(false)
        sendEnabled=false
        // The timer is kept for onDestroy to cancel, so onFinish touches no views after the page
        // closes.
        countDownTimer = object : CountDownTimer(60000, 100) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                // Ticks every 100 ms and shows whole seconds left by integer division; 59950 ms
                // gives 等待(59), and the last 999 ms show 等待(0).
                findViewById<Button>(R.id.sendVerificationBtn).text = "等待(${millisUntilFinished / 1000})"
            }

            override fun onFinish() {
                // The flag is restored first, then the button is enabled and relabelled, whatever
                // the phone field now holds.
                sendEnabled = true
                setSendButtonEnabled(true)
                findViewById<Button>(R.id.sendVerificationBtn).text = "重新获取"
            }
        }.start()
    }


    private fun createPhoneWatcher(): TextWatcher {
        // Clearing the text fires afterTextChanged below, which hides this icon and disables the
        // send button.
        findViewById<ImageView>(R.id.clearAccountImage).setOnClickListener {
            findViewById<EditText>(R.id.phoneNumberEditT).setText("")
        }

        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // The send button only needs a non-empty phone field here; the number's format is
                // checked when the button is tapped.
                if (editable!!.isNotEmpty() && sendEnabled) {
                    findViewById<ImageView>(R.id.clearAccountImage).visibility = View.VISIBLE
                    setSendButtonEnabled(true)
                } else {
                    findViewById<ImageView>(R.id.clearAccountImage).visibility = View.INVISIBLE
                    setSendButtonEnabled(false)
                }
                // Edits to the phone field also refresh the submit button, since it is one of the
                // five fields that must be filled.
                updateButtonState()
            }
        }
    }

    /**
     * Keeps the enabled flag and the background in step: yellow when on, the inactive drawable
     * when off.
     */
    private fun setSendButtonEnabled(enabled: Boolean) {
        if (enabled) {
            findViewById<Button>(R.id.sendVerificationBtn).isEnabled = true
            findViewById<Button>(R.id.sendVerificationBtn).setBackgroundResource(R.mipmap.ic_rectangle_yellow)
        } else {
            findViewById<Button>(R.id.sendVerificationBtn).isEnabled = false
            findViewById<Button>(R.id.sendVerificationBtn).setBackgroundResource(R.drawable.button_unactive)
        }
    }

    private fun createButtonStateWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                updateButtonState()
            }
        }
    }

    private fun updateButtonState() {
        // The submit button is on only when all five fields hold text; an empty confirm-password
        // field keeps it off. The agreement box is not part of this check, and submitRegistration
        // tests it on tap.
        val filled = listOf(R.id.phoneNumberEditT, R.id.verificationEdit, R.id.verificationCodeEdit, R.id.loginPasswordEdit,
                R.id.confirmPasswordEditT).all { findViewById<EditText>(it).text.isNotEmpty() }
        findViewById<Button>(R.id.commitBtn).isEnabled = filled
        findViewById<Button>(R.id.commitBtn).setBackgroundResource(
                if (filled) R.mipmap.ic_rectangle_yellow else R.drawable.button_unactive)
    }

    /**
     * Fetches the first captcha as raw image bytes, decodes them to a Bitmap and lets Glide place
     * it in the captcha ImageView.
     */
    @SuppressLint("CheckResult")
    private fun loadVerificationImage() {
        val retrofit = RetrofitClient.getInstance(this@RegisterActivity, ApiUrls.getBaseUrl())
        val apiService = retrofit.create(ApiService::class.java)
        apiService!!.getCaptcha()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<ResponseBody> {
            override fun accept(response: ResponseBody) {
                try {
                    val bitmapData = response.bytes()
                    val bitmap = ImageUtils.bytes2Bitmap(bitmapData)
                    Glide.with(this@RegisterActivity).load(bitmap).into(findViewById<ImageView>(R.id.getVerificationImg))
                } catch (ne: p) {
                    Logger.e(ne.message!!)
                }
            }
        }, ImageLoadErrorHandler)
    }

    /**
     * Same decoding path as loadVerificationImage but against refreshCaptcha, with failures sent
     * to CaptchaErrorHandler instead of ImageLoadErrorHandler.
     */
    @SuppressLint("CheckResult")
    private fun refreshVerificationImage() {
        val retrofit = RetrofitClient.getInstance(this, ApiUrls.getBaseUrl())
        val apiService = retrofit.create(ApiService::class.java)
        // A value in [0, 0.1) as text, such as "0.0372…", so each refresh request carries a
        // different parameter.
        val rand = (Math.random() * 0.1).toString()
        apiService!!.refreshCaptcha(rand).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<ResponseBody> {
            override fun accept(response: ResponseBody) {
                try {
                    val bitmapData = response.bytes()
                    val bitmap = ImageUtils.bytes2Bitmap(bitmapData)
                    Glide.with(this@RegisterActivity).load(bitmap).into(findViewById<ImageView>(R.id.getVerificationImg))
                } catch (ne: p) {
                    Logger.e(ne.message!!)
                }
            }
        }, CaptchaErrorHandler)
    }
}
