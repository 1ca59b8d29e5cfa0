/*
 * Lets a user log in with a phone number and a code the server sends by text. Sending and logging
 * in both check the phone number first; a send that the server answers with a "success" key starts
 * a 60-second countdown that keeps the send button locked. The countdown, the phone text watcher
 * and the request callbacks share the canSend flag and the send button's enabled state. A
 * successful login cancels the countdown, calls the home web view's "sensorslogin" handler, posts
 * app events and finishes the activity with result 202. Every network subscription goes into one
 * CompositeDisposable, which is cleared when the view is destroyed.
 */
package com.elsafen.nanbai.ui.account

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.github.ybq.android.spinkit.SpinKitView
import com.alibaba.fastjson.JSONException as p
import com.elsafen.nanbai.MainActivity
import com.elsafen.nanbai.R
import com.elsafen.nanbai.api.ApiService
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.api.RetrofitClient
import com.elsafen.nanbai.ui.activity.ForgetPasswordActivity
import com.elsafen.nanbai.ui.activity.RegisterActivity
import com.elsafen.nanbai.utils.finishActivityWithResult
import com.elsafen.nanbai.utils.postAppEvents
import com.elsafen.nanbai.utils.setLoadingVisible

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import okhttp3.ResponseBody
import org.jetbrains.anko.toast

class VerificationLoginFragment : Fragment() {
  /**
   * Held so that a successful login can stop a running countdown.
   */
  private var countDownTimer: CountDownTimer? = null
  /**
   * False from the start of a countdown until its onFinish runs; while false, the phone watcher
   * keeps the clear icon hidden.
   */
  private var canSend = true
  /**
   * Collects the send-code and login subscriptions so onDestroyView can drop them together.
   */
  private val disposables = CompositeDisposable()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_verification, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The watcher reads view!!, so it may only fire while this view exists.
    view.findViewById<EditText>(R.id.phoneNumberEditT).addTextChangedListener(createPhoneWatcher())
    view.findViewById<ImageView>(R.id.clearAccountImage).setOnClickListener {
      view.findViewById<EditText>(R.id.phoneNumberEditT).setText("")
    }
    view.findViewById<Button>(R.id.sendVerificationBtn).setOnClickListener {
      sendVerificationCode()
    }
    view.findViewById<Button>(R.id.signButton).setOnClickListener {
      submitLogin()
    }
    // Runs after the view exists because bindLinks looks up its views through view!!.
    bindLinks()
  }

  // Locks the send button for 60 seconds, updating its label every tick
  private fun startCountDown() {
    setSendButtonEnabled(false)
    canSend = false
    // Ticks every 100 ms, and the label shows whole seconds by integer division, so a remainTime
    // of 42,700 ms shows 42 and the number changes about once every ten ticks.
    countDownTimer = object : CountDownTimer(60000, 100) {
      override fun onFinish() {
        canSend = true
        // The timer can run past the fragment's view, so canSend is reset first and the button is
        // only touched while a view exists.
        if (view == null) {
          return
        }
        setSendButtonEnabled(true)
        view!!.findViewById<Button>(R.id.sendVerificationBtn).text = "重新获取"
      }

      @SuppressLint("SetTextI18n")
      override fun onTick(remainTime: Long) {
        if (view?.findViewById<Button>(R.id.sendVerificationBtn) != null) {
          view!!.findViewById<Button>(R.id.sendVerificationBtn).text = "等待(${remainTime / 1000})"
        }
      }
    }.start()
  }


  /**
   * Both links open another activity with the same slide-in-from-right transition.
   */
  private fun bindLinks() {
    view!!.findViewById<TextView>(R.id.forgetPasswordTextView).setOnClickListener {
      activity!!.startActivity(Intent(activity, ForgetPasswordActivity::class.java))
      activity!!.overridePendingTransition(R.anim.activity_enter_from_right,
              R.anim.activity_exit_to_left)
    }
    view!!.findViewById<Button>(R.id.registerBtn).setOnClickListener {
      activity!!.startActivity(Intent(activity, RegisterActivity::class.java))
      activity!!.overridePendingTransition(R.anim.activity_enter_from_right,
              R.anim.activity_exit_to_left)
    }
  }

  /**
   * Checks run in order: empty number, then format. The first one that fails shows a toast and
   * stops the send.
   */
  private fun sendVerificationCode() {
    val phoneNumber = view!!.findViewById<EditText>(R.id.phoneNumberEditT).text.toString()
    if (phoneNumber.isEmpty()) {
      activity!!.toast("手机号码不能为空")
      return
    }

    if (!com.blankj.utilcode.util.RegexUtils.isMobileExact(phoneNumber)) {
      activity!!.toast("手机号码格式不正确")
      return
    } else {
      // An enabled button is the only guard against a second send. It is disabled before the
      // request goes out, and re-enabled by an error reply, a failed request or the countdown.
      if (view!!.findViewById<Button>(R.id.sendVerificationBtn).isEnabled) {
        setSendButtonEnabled(false)
        com.orhanobut.logger.Logger.d("发送验证码楼")
        requestVerificationCode(phoneNumber)
      }
    }
  }

  @SuppressLint("CheckResult")
  private fun requestVerificationCode(phoneNumber: String) {
    // A Retrofit service is built for each request; the call runs on the io scheduler and its
    // reply is handled on the main thread.
    disposables.add(RetrofitClient.getInstance(activity!!, ApiUrls.getBaseUrl())
            .create(ApiService::class.java)!!
            .sendCode(phoneNumber)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResponseBody> {
              try {
                // The response body can be read only once, so the string is kept and reused for
                // logging and parsing.
                val result = it.string()
                com.orhanobut.logger.Logger.d(result)
                val jsonObject = JSONObject.parseObject(result)
                val error = jsonObject.getString("error")
                val success = jsonObject.getString("success")
                // "error" is checked first, so a reply that carries both keys counts as a failure
                // and unlocks the button for a retry.
                if (error != null) {
                  activity!!.toast(error)
                  setSendButtonEnabled(true)
                } else {
                  if (success != null) {
                    // The button is already disabled; the countdown keeps it that way and unlocks
                    // it in onFinish.
                    startCountDown()
                    activity!!.toast(success)

                  }
                }
              } catch (e: p) {
                com.orhanobut.logger.Logger.e(e.message!!)
              }
            }, Consumer<Throwable> {
              // A failed request unlocks the button at once so the user can try again without
              // waiting.
              setSendButtonEnabled(true)
              ErrorLogConsumer.accept(it)
            }))
  }

  /**
   * Uses toString on the message, so a throwable with no message is logged as "null" rather than
   * throwing.
   */
  private object ErrorLogConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
      com.orhanobut.logger.Logger.e(throwable.message.toString())
    }
  }

  private fun createPhoneWatcher(): TextWatcher {
    return object : TextWatcher {
      override fun afterTextChanged(editable: Editable?) {
        // Checked only when the text changes, so the icon does not reappear by itself when a
        // countdown ends.
        if (editable!!.isNotEmpty() && canSend) {
          view!!.findViewById<ImageView>(R.id.clearAccountImage).visibility =
                  View.VISIBLE
        } else {
          view!!.findViewById<ImageView>(R.id.clearAccountImage).visibility =
                  View.INVISIBLE
        }
      }

      override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
      override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
    }
  }

  /**
   * Enabled state and background always change together, yellow when enabled and the inactive
   * drawable when not.
   */
  private fun setSendButtonEnabled(enabled: Boolean) {
    if (enabled) {
      view!!.findViewById<Button>(R.id.sendVerificationBtn).isEnabled = true
      view!!.findViewById<Button>(R.id.sendVerificationBtn).setBackgroundResource(
              R.mipmap.ic_rectangle_yellow)
    } else {
      view!!.findViewById<Button>(R.id.sendVerificationBtn).isEnabled = false
      view!!.findViewById<Button>(R.id.sendVerificationBtn).setBackgroundResource(
              R.drawable.button_unactive)
    }
  }

  /**
   * The code is read from passwordEditT. Checks run in order (empty number, number format, empty
   * code) and only the first failure is shown.
   */
  private fun submitLogin() {
    val phoneNumber = view!!.findViewById<EditText>(R.id.phoneNumberEditT).text.toString()
    val verificationCode = view!!.findViewById<EditText>(R.id.passwordEditT).text.toString()

    if (phoneNumber.isEmpty()) {
      activity!!.toast("手机号不能为空")
      return
    }
    if (!com.blankj.utilcode.util.RegexUtils.isMobileExact(phoneNumber)) {
      activity!!.toast("手机号格式不正确")
      return
    }
    if (verificationCode.isEmpty()) {
      activity!!.toast("验证码不能为空")
      return
    } else {
      requestLogin(phoneNumber, verificationCode)
    }
  }

  @SuppressLint("CheckResult")
  private fun requestLogin(phoneNumber: String, verificationCode: String) {
    // The spinner lives in the activity layout; both subscriber callbacks hide it again.
    setLoadingVisible(activity!!, activity!!.findViewById<SpinKitView>(R.id.spinKitView), true)
    disposables.add(RetrofitClient.getInstance(activity!!, ApiUrls.getBaseUrl())
            .create(ApiService::class.java)!!
            .login(phoneNumber, verificationCode)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResponseBody> {
              try {
                // Hidden before parsing, so the spinner goes away even when the body is not valid
                // JSON.
                setLoadingVisible(activity!!, activity!!.findViewById<SpinKitView>(R.id.spinKitView), false)
                var result = it.string()
                com.orhanobut.logger.Logger.d(result)
                val jsonObject = JSONObject.parseObject(result)
                val error = jsonObject.getString("error")
                val success = jsonObject.getString("success")
                if (error != null) {
                  activity!!.toast(error)
                } else {
                  if (success != null) {
                    // Stops the timer so its callbacks do not run after the activity is finished.
                    countDownTimer?.cancel()
                    activity!!.toast("登录成功")
                    // Requires MainActivity.mHomeFragment to be set; a null there throws here,
                    // after the success toast.
                    MainActivity.mHomeFragment!!.getWebView().callHandler("sensorslogin")
                    postAppEvents()
                    // 202 is the result code handed back to whatever started this activity.
                    finishActivityWithResult(activity!!, 202)
                  }
                }
              } catch (e: p) {
                com.orhanobut.logger.Logger.e(e.message!!)
              }
            }, Consumer<Throwable> {
              setLoadingVisible(activity!!, activity!!.findViewById<SpinKitView>(R.id.spinKitView), false)
              com.orhanobut.logger.Logger.e(it.message.toString())
            }))
  }

  override fun onDestroyView() {
    // clear() disposes the pending requests so their callbacks do not touch a destroyed view, but
    // the container stays usable for requests made after the view is created again.
    disposables.clear()
    super.onDestroyView()
  }

  companion object {

    /**
     * Takes no arguments, so every instance starts with canSend true and no timer.
     */
    fun newInstance(): VerificationLoginFragment {
      return VerificationLoginFragment()
    }
  }
}
