/*
 * Runs a phone-and-password login form. Two text watchers keep each field's clear icon and the
 * sign button's enabled state in step with the fields' contents. Pressing the button calls
 * attemptLogin, which checks the input locally and then calls performLogin. performLogin sends the
 * credentials through the Retrofit ApiService on an IO thread and reads the JSON reply on the main
 * thread. On success it calls a handler on the home fragment's web view, posts app events and
 * finishes the host activity with result 202; onDestroyView clears the request's subscription.
 */
package com.elsafen.nanbai.ui.account

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import com.alibaba.fastjson.JSONObject
import com.github.ybq.android.spinkit.SpinKitView
import com.orhanobut.logger.Logger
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

class PasswordLoginFragment : Fragment() {
    companion object {
        fun newInstance() = PasswordLoginFragment()
    }

    /**
     * Holds the login subscription. Calling clear rather than dispose keeps the container usable
     * if the view is created again.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the toggle is checked the password is masked; when it is unchecked the password
        // shows as plain text.
        view!!.findViewById<ToggleButton>(R.id.displayPassword).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                when {
                    isChecked -> {
                        view!!.findViewById<EditText>(R.id.passwordEditT).transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    !isChecked -> {
                        view!!.findViewById<EditText>(R.id.passwordEditT).transformationMethod = HideReturnsTransformationMethod.getInstance()
                    }
                }
            }
        })
        // Each watcher checks the other field before it enables the button, so the button state
        // tracks both fields only when both watchers are attached.
        view!!.findViewById<EditText>(R.id.phoneNumberEditT).addTextChangedListener(createAccountWatcher())
        view!!.findViewById<EditText>(R.id.passwordEditT).addTextChangedListener(createPasswordWatcher())
        view!!.findViewById<ImageView>(R.id.clearAccountImage).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                view!!.findViewById<EditText>(R.id.phoneNumberEditT).setText("")
            }
        })
        view!!.findViewById<ImageView>(R.id.clearPasswordImage).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                view!!.findViewById<EditText>(R.id.passwordEditT).setText("")
            }
        })
        // The button only starts validation; attemptLogin decides whether a request is sent.
        view!!.findViewById<Button>(R.id.signButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                attemptLogin()
            }
        })
        setupLinks()
    }

    private fun attemptLogin() {
        val phoneNumberEditT = view!!.findViewById<EditText>(R.id.phoneNumberEditT)
        val phoneNumberStr = phoneNumberEditT.text.toString()

        val passwordEditT = view!!.findViewById<EditText>(R.id.passwordEditT)
        val passwordStr = passwordEditT.text.toString()
        // The checks run in this order and stop at the first failure, which shows a toast: empty
        // phone, then a phone that fails RegexUtils.isMobileExact, then empty password. For
        // example, an empty phone together with an empty password reports only the phone.
        when {
            phoneNumberStr.isEmpty() -> Toast.makeText(activity!!, "手机号不能为空", Toast.LENGTH_SHORT).show()
            !com.blankj.utilcode.util.RegexUtils.isMobileExact(phoneNumberStr) -> Toast.makeText(activity!!, "手机号格式不正确", Toast.LENGTH_SHORT).show()
            passwordStr.isEmpty() -> Toast.makeText(activity!!, "密码不能为空", Toast.LENGTH_SHORT).show()
            else -> performLogin(phoneNumberStr, passwordStr)
        }
    }

    private fun setupLinks() {
        view!!.findViewById<TextView>(R.id.forgetPasswordTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A negative request code means onActivityResult is not called for this launch.
                // The transition slides the new screen in from the right.
                activity!!.startActivityForResult(Intent(activity!!, ForgetPasswordActivity::class.java), -1)
                activity!!.overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
            }
        })
        view!!.findViewById<Button>(R.id.registerTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity!!.startActivityForResult(Intent(activity!!, RegisterActivity::class.java), -1)
                activity!!.overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
            }
        })
    }

    /**
     * Enables the button only after a change that leaves both fields non-empty, and disables it
     * whenever the password becomes empty. For example, with phone "138", typing "a" as the
     * password enables the button; deleting that "a" disables it and hides the clear icon.
     */
    private fun createPasswordWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s!!.isNotEmpty()) {
                    view!!.findViewById<ImageView>(R.id.clearPasswordImage).visibility = View.VISIBLE
                    val phoneNumberEditT = view!!.findViewById<EditText>(R.id.phoneNumberEditT)
                    val accountStr = phoneNumberEditT.text
                    if (accountStr.isNotEmpty()) updateSignButton(true)
                } else {
                    view!!.findViewById<ImageView>(R.id.clearPasswordImage).visibility = View.INVISIBLE
                    updateSignButton(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        }
    }

    @SuppressLint("CheckResult")
    private fun performLogin(account: String, password: String) {
        // The spinner is looked up in the host activity's layout, not in this fragment's view.
        setLoadingVisible(activity!!, activity!!.findViewById<SpinKitView>(R.id.spinKitView), true)
        val apiService = RetrofitClient.getInstance(activity!!, ApiUrls.getBaseUrl()).create(ApiService::class.java)!!
        // subscribeOn moves the request onto the IO scheduler. observeOn brings both callbacks
        // back to the main thread, where the toasts and view changes must run.
        disposables.add(apiService.login(account, password).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            try {
                // The body is read once with string(). A reply that is not JSON throws into the
                // catch below.
                JSONObject.parseObject(it.string()).apply {
                    val failMsg = this.getString("error")
                    val successMsg = this.getString("success")
                    // The "error" key is checked first, so a reply carrying both keys counts as a
                    // failure. A reply with neither key only hides the spinner.
                    when {
                        null != failMsg -> {
                            Toast.makeText(activity!!, failMsg, Toast.LENGTH_SHORT).show()
                        }
                        null != successMsg -> {
                            // If mHomeFragment is null the !! throws, and the catch turns that
                            // into the failure toast, so the activity is not finished.
                            MainActivity.mHomeFragment!!.getWebView().callHandler("sensorslogin")
                            postAppEvents()
                            finishActivityWithResult(activity!!, 202)
                        }
                    }
                }
            } catch (e: Exception) {
                // Parse and handling errors are logged and toasted; the finally block hides the
                // spinner.
                Logger.e(e.message.toString())
                Toast.makeText(activity!!, "登录失败", Toast.LENGTH_SHORT).show()
            } finally {
                setLoadingVisible(activity!!, activity!!.findViewById<SpinKitView>(R.id.spinKitView), false)
            }
        },
                {
                    // This callback handles failures that produce no body to parse, such as a
                    // failed connection. It hides the spinner and logs the error but shows no
                    // toast.
                    setLoadingVisible(activity!! as Activity, activity!!.findViewById<SpinKitView>(R.id.spinKitView), false)
                    Logger.e(it.message.toString())
                }))
    }

    /**
     * Works like the password watcher with the two fields swapped: the account field's clear icon
     * follows its own text, and the password is checked before the button is enabled.
     */
    private fun createAccountWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s!!.isNotEmpty()) {
                    view!!.findViewById<ImageView>(R.id.clearAccountImage).visibility = View.VISIBLE
                    val passwordEditT = view!!.findViewById<EditText>(R.id.passwordEditT)
                    val passwordStr = passwordEditT.text
                    if (passwordStr.isNotEmpty()) updateSignButton(true)
                } else {
                    view!!.findViewById<ImageView>(R.id.clearAccountImage).visibility = View.INVISIBLE
                    updateSignButton(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        }
    }

    /**
     * The enabled flag and the background are always set together, so the button looks the way it
     * behaves.
     */
    private fun updateSignButton(enabled: Boolean) {

        view!!.findViewById<Button>(R.id.signButton).isEnabled = enabled
        view!!.findViewById<Button>(R.id.signButton).setBackgroundResource(
                if (enabled) R.mipmap.ic_rectangle_yellow else R.drawable.button_unactive)
    }

    override fun onDestroyView() {
        // Clearing here disposes a pending login, so its callbacks do not run after the view is
        // gone, where their activity!! and view lookups could fail.
        disposables.clear()
        super.onDestroyView()
    }

}
