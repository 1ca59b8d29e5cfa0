/*
 * Runs a password-reset screen. The user enters a phone number and requests a verification code,
 * then submits the code with a new password and its confirmation. Text watchers on the four inputs
 * keep the enabled state and background of the send and commit buttons in step with what is typed.
 * codeSendAllowed stops the phone watcher from turning sending back on during the 60-second
 * countdown. Both network calls go through ApiService on an IO thread and are handled on the main
 * thread, where an "error" key in the JSON reply is checked before a "success" key; a successful
 * reset posts PasswordResetEvent and closes the screen.
 */
package com.elsafen.nanbai.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.RegexUtils
import com.alibaba.fastjson.JSONException as p
import com.jaeger.library.StatusBarUtil
import com.orhanobut.logger.Logger
import com.elsafen.nanbai.R
import com.elsafen.nanbai.api.ApiService
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.api.RetrofitClient
import com.elsafen.nanbai.event.PasswordResetEvent
import com.elsafen.nanbai.utils.finishActivity
import com.elsafen.nanbai.utils.setLoadingVisible
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_forget_password.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus

class ForgetPasswordActivity : AppCompatActivity() {

    /**
     * Set to false when a code request succeeds and back to true when the countdown ends;
     * createPhoneWatcher checks it so that typing in the phone field cannot re-enable the send
     * button mid-countdown.
     */
    private var codeSendAllowed = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)
        StatusBarUtil.a(this)

        // Until a text change fires one of these watchers, both buttons keep the enabled state
        // given by the layout.
        bindListeners()

        sendVerificationBtn.setOnClickListener {
            onSendCodeClicked()
        }

        commitBtn.setOnClickListener{
            submitForm()
        }

        toolbar_back.setOnClickListener {
            finishActivity(this@ForgetPasswordActivity)
        }
    }

    override fun onPause() {
        // The soft keyboard is hidden whenever the screen leaves the foreground, before the
        // superclass pause runs.
        KeyboardUtils.hideSoftInput(this)
        super.onPause()
    }

    /**
     * Checks run in order and only the first failure is toasted: a phone number that fails
     * RegexUtils.isMobileExact, then an empty code. The two password values go to resetPassword as
     * typed. The commit button only becomes tappable through onInputChanged once all four fields
     * are non-empty.
     */
    private fun submitForm() {
        val accountStr = phoneNumberEditT.text.toString()
        val codeStr = verificationCodeEdit.text.toString()
        val pw = loginPasswordEdit.text.toString()
        val confirmPW = confirmPasswordEditT.text.toString()
        if (!RegexUtils.isMobileExact(accountStr)) {
            Toast.makeText(this@ForgetPasswordActivity, "手机号码格式不正确", Toast.LENGTH_SHORT).show()
        } else if(codeStr.isEmpty()) {
            Toast.makeText(this@ForgetPasswordActivity, "验证码不能为空", Toast.LENGTH_SHORT).show()
        } else {
            resetPassword(accountStr, codeStr, pw, confirmPW)
        }
    }

    /**
     * An empty number and a malformed number get separate toasts. The request goes out only while
     * the send button is enabled, and the button is disabled before the call, so a second tap
     * cannot start a duplicate request while the first is pending.
     */
    private fun onSendCodeClicked() {
        val accountStr = phoneNumberEditT.text.toString()
        if (accountStr.isEmpty()) {
            Toast.makeText(this@ForgetPasswordActivity, "手机号码不能为空", Toast.LENGTH_SHORT).show()
        } else if (!RegexUtils.isMobileExact(accountStr)) {
            Toast.makeText(this@ForgetPasswordActivity, "手机号码格式不正确", Toast.LENGTH_SHORT).show()
        } else if (sendVerificationBtn.isEnabled) {
            setSendButtonEnabled(false)
            Logger.d("发送验证码楼")
            requestVerificationCode(accountStr)
        }
    }

    /**
     * The send button stays disabled after the reply arrives. Only a "success" reply starts the
     * countdown that later re-enables it. An "error" reply or a network failure leaves it off
     * until the phone watcher enables it on the next edit to the number.
     */
    @SuppressLint("CheckResult")
    private fun requestVerificationCode(phoneNumber: String) {
        RetrofitClient.getInstance(
                this,
                ApiUrls.getBaseUrl()
        ).create(ApiService::class.java)!!
                .sendVerificationCode(phoneNumber)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<ResponseBody> {
                    override fun accept(t: ResponseBody) {
                        try {
                            val re_data = t.string()
                            Logger.d(re_data)

                            // getString gives null for an absent key, so an "error" entry wins
                            // over "success", and a reply with neither key shows nothing. A body
                            // that is not valid JSON lands in the catch and is only logged.
                            val re_json = JSONObject.parseObject(re_data)
                            val error = re_json.getString("error")
                            val success = re_json.getString("success")

                            if (error != null) {
                                Toast.makeText(this@ForgetPasswordActivity, error, Toast.LENGTH_SHORT).show()
                            } else if (success != null) {
                                startCountdown()
                                Toast.makeText(this@ForgetPasswordActivity, success, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: p) {
                            Logger.e(e.message!!)
                        }
                    }
                }, ErrorLogger)
    }

    /**
     * The loading indicator is shown before subscribing, and each completion path hides it again:
     * the finally block after a reply, and the error consumer after a failed request.
     */
    @SuppressLint("CheckResult")
    private fun resetPassword(phoneNumber: String, verficationCode: String, password: String, repeatPW: String) {
        setLoadingVisible(this@ForgetPasswordActivity, spinKitView, true)
        RetrofitClient.getInstance(
                this,
                ApiUrls.getBaseUrl()
        ).create(ApiService::class.java)!!
                .resetPassword(phoneNumber, verficationCode, password, repeatPW)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<ResponseBody> {
                        override fun accept(t: ResponseBody) {
                            try {
                                val re_data = t.string()
                                Logger.d(re_data)

                                val re_json = JSONObject.parseObject(re_data)
                                val error = re_json.getString("error")
                                val success = re_json.getString("success")

                                if (error != null) {
                                    Toast.makeText(this@ForgetPasswordActivity, error, Toast.LENGTH_SHORT).show()
                                } else if (success != null) {
                                    Toast.makeText(this@ForgetPasswordActivity, success, Toast.LENGTH_SHORT).show()
                                    // The event is posted before finish, so listeners registered
                                    // elsewhere learn of the reset while this screen is still
                                    // closing; the event carries no data.
                                    EventBus.getDefault().post(PasswordResetEvent())
                                    this@ForgetPasswordActivity.finish()
                                }

                            } catch (e: p) {
                                Logger.e(e.message!!)
                            } finally {
                                // Placing this in finally hides the spinner after a success, an
                                // error reply or a parse failure alike.
                                setLoadingVisible(this@ForgetPasswordActivity, spinKitView, false)
                            }
                        }
                    },
                    object : Consumer<Throwable> {
                        @Throws(Exception::class)
                        override fun accept(t: Throwable) {
                            // Without this call, a failed request would leave the spinner showing,
                            // because the finally block above only runs when a reply arrives.
                            setLoadingVisible(this@ForgetPasswordActivity, spinKitView, false)
                            Logger.e(t.message.toString())
                        }
                    })
    }

    /**
     * Disables sending, clears codeSendAllowed, then runs a 60000 ms timer that ticks every 100
     * ms. Each tick shows whole seconds left by integer division, e.g. 59950 ms shows 59, so
     * several ticks in a row display the same number. onFinish restores the flag and the button,
     * then sets the retry label.
     */
    private fun startCountdown() {
        setSendButtonEnabled(false)
        codeSendAllowed = false
        object : CountDownTimer(60000, 100) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                sendVerificationBtn.text = "等待(${millisUntilFinished / 1000})"
            }

            override fun onFinish() {
                codeSendAllowed = true
                setSendButtonEnabled(true)
                sendVerificationBtn.text = "重新获取"
            }
        }.start()
    }

    /**
     * Error handler for the code request. It only logs the throwable's message and shows no toast.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            Logger.e(throwable.message.toString())
        }
    }

    /**
     * Attaches one watcher per input and a clear button to the phone field and to both password
     * fields. Every watcher ends by calling onInputChanged, so the commit button is re-evaluated
     * after any edit. The code field has no clear button.
     */
    private fun bindListeners() {
        phoneNumberEditT.addTextChangedListener(createPhoneWatcher())

        loginPasswordEdit.addTextChangedListener(createPasswordWatcher())

        confirmPasswordEditT.addTextChangedListener(createConfirmWatcher())

        verificationCodeEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = onInputChanged()
        })

        // setText("") fires the field's watcher, which hides the clear icon and updates the
        // buttons.
        clearAccountImage.setOnClickListener { phoneNumberEditT.setText("") }

        clearPasswordImage.setOnClickListener { loginPasswordEdit.setText("") }

        clearConfirmPasswordImage.setOnClickListener { confirmPasswordEditT.setText("") }
    }

    private fun createPhoneWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Send is enabled only when the field has text and no countdown is running. The
                // number's format is checked later, in onSendCodeClicked. The clear icon follows
                // the same condition, so during a countdown it stays hidden even when the field
                // has text.
                if (s!!.isNotEmpty() && codeSendAllowed) {
                    clearAccountImage.visibility = View.VISIBLE
                    setSendButtonEnabled(true)
                } else {
                    clearAccountImage.visibility = View.INVISIBLE
                    setSendButtonEnabled(false)
                }
                onInputChanged()
            }
        }
    }

    private fun createConfirmWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The clear icon shows only while the confirmation field has text.
                if (s!!.isNotEmpty()) {
                    clearConfirmPasswordImage.visibility = View.VISIBLE
                } else {
                    clearConfirmPasswordImage.visibility = View.INVISIBLE
                }
                onInputChanged()
            }
        }
    }

    private fun createPasswordWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The clear icon shows only while the password field has text.
                if (s!!.isNotEmpty()) {
                    clearPasswordImage.visibility = View.VISIBLE
                } else {
                    clearPasswordImage.visibility = View.INVISIBLE
                }

                onInputChanged()
            }
        }
    }

    /**
     * The enabled state and the background are always set together, so the button's look matches
     * whether it accepts taps: ic_rectangle_yellow when active, button_unactive when not.
     * onInputChanged uses the same pair for the commit button.
     */
    private fun setSendButtonEnabled(enable: Boolean) {
        if (enable) {
            sendVerificationBtn.isEnabled = true
            sendVerificationBtn.setBackgroundResource(R.mipmap.ic_rectangle_yellow)
        } else {
            sendVerificationBtn.isEnabled = false
            sendVerificationBtn.setBackgroundResource(R.drawable.button_unactive)
        }
    }

    /**
     * Only non-emptiness is tested. For example, a one-digit phone number plus any code and
     * passwords enables commit; the format checks happen in submitForm.
     */
    private fun onInputChanged() {
        val filled = phoneNumberEditT.text.isNotEmpty() && verificationCodeEdit.text.isNotEmpty() &&
                loginPasswordEdit.text.isNotEmpty() && confirmPasswordEditT.text.isNotEmpty()
        commitBtn.isEnabled = filled
        commitBtn.setBackgroundResource(if (filled) R.mipmap.ic_rectangle_yellow else R.drawable.button_unactive)
    }
}
