/*
 * Covers the registration screen: its image captcha, the rules for sending an SMS code and for
 * submitting, the agreement link, and a full registration started from the login screen. The stub
 * server's current captcha text and its last issued codes let the test type what a user would
 * read. A captcha change is checked twice: as a new drawable object in the image view and as new
 * text on the server.
 */
package com.elsafen.nanbai.account

import android.widget.CheckBox
import android.widget.ImageView
import com.alibaba.fastjson.JSON
import com.elsafen.nanbai.*
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.ui.account.PasswordLoginFragment
import com.elsafen.nanbai.ui.activity.CaptchaErrorHandler
import com.elsafen.nanbai.ui.activity.ImageLoadErrorHandler
import com.elsafen.nanbai.ui.activity.LoginActivity
import com.elsafen.nanbai.ui.activity.MessageErrorLogger
import com.elsafen.nanbai.ui.activity.RegisterActivity
import com.elsafen.nanbai.ui.activity.SendCodeErrorHandler
import com.elsafen.nanbai.ui.activity.WebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    @Before
    fun setUp() {
        TestSupport.server
    }

    @After
    fun tearDown() = closeAll()

    /**
     * The captcha image loads asynchronously, so a drawable in the view means one has arrived.
     */
    private fun captchaShown(register: RegisterActivity) =
            TestSupport.waitFor { register.findViewById<ImageView>(R.id.getVerificationImg)!!.drawable != null }

    @Test
    fun captchaShownRefreshedOnTapAndRenewedAfterWrongEntry() {
        val register = start(RegisterActivity::class.java).get()
        val image = register.findViewById<ImageView>(R.id.getVerificationImg)!!
        assertTrue(captchaShown(register))
        val first = TestSupport.server.captchaText()
        val firstImage = image.drawable
        image.performClick()
        // Compared by identity, since only a new drawable object proves the image was replaced.
        assertTrue(TestSupport.waitFor { image.drawable !== firstImage })
        // The server issued new text, so the tap fetched a new captcha rather than redrawing the
        // old one.
        assertNotEquals(first, TestSupport.server.captchaText())

        val send = register.field(R.id.sendVerificationBtn)
        register.field(R.id.phoneNumberEditT).text = "1380000"
        send.performClick()
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast())
        register.field(R.id.phoneNumberEditT).text = "13800000401"
        send.performClick()
        // The captcha field is checked on the phone before any request is sent.
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast())
        register.field(R.id.verificationEdit).text = "WRONG"
        val shown = image.drawable
        val issued = TestSupport.server.captchaText()
        send.performClick()
        // The button is off as soon as the request starts.
        assertFalse(send.isEnabled)
        assertTrue(toastSays("图形验证码错误"))
        // After a wrong captcha the screen fetches a new image and turns the button back on.
        assertTrue(TestSupport.waitFor { image.drawable !== shown && send.isEnabled })
        assertNotEquals(issued, TestSupport.server.captchaText())
    }

    @Test
    fun submitRulesInOrderButtonStateAndAgreementLink() {
        val register = start(RegisterActivity::class.java).get()
        val commit = register.field(R.id.commitBtn)
        // Off while fields are empty, but performClick still runs the checks, which report the
        // first failing rule in order: phone format, password, confirmation.
        assertFalse(commit.isEnabled)
        register.field(R.id.phoneNumberEditT).text = "1380000"
        register.field(R.id.verificationEdit).text = "ABCD"
        register.field(R.id.verificationCodeEdit).text = "123456"
        commit.performClick()
        assertEquals("手机号码格式不正确!", ShadowToast.getTextOfLatestToast())
        register.field(R.id.phoneNumberEditT).text = "13800000501"
        commit.performClick()
        assertEquals("密码不能为空!", ShadowToast.getTextOfLatestToast())
        register.field(R.id.loginPasswordEdit).text = "pw501"
        commit.performClick()
        assertEquals("确认密码不能为空!", ShadowToast.getTextOfLatestToast())
        assertFalse(commit.isEnabled)
        register.field(R.id.confirmPasswordEditT).text = "pw501"
        // The button turns on once every text field is filled; the agreement box plays no part in
        // that, so the click below still reaches the agreement rule.
        assertTrue(commit.isEnabled)
        assertEquals(R.mipmap.ic_rectangle_yellow, shadowOf(commit.background).createdFromResId)
        commit.performClick()
        assertEquals("请阅读并同意用户协议", ShadowToast.getTextOfLatestToast())
        register.field(R.id.verificationEdit).text = ""
        // Clearing any one field, here the captcha, turns the button off again.
        assertFalse(commit.isEnabled)

        register.field(R.id.userAgreement).performClick()
        val agreement = shadowOf(register).nextStartedActivityForResult
        assertEquals(WebViewActivity::class.java.name, agreement.intent.component!!.className)
        // The agreement opens in the web view screen with request code 200, its URL carried in the
        // JSON "data" extra.
        assertEquals(200, agreement.requestCode)
        assertEquals(ApiUrls.userAgreementUrl(), JSON.parseObject(agreement.intent.getStringExtra("data")).getString("url"))
    }

    @Test
    fun registerSuccessClosesLoginWith202() {
        // The main screen exists under login, as it does in the app, so login has a screen to
        // return to.
        startMain()
        val login = start(LoginActivity::class.java).get()
        login.page<PasswordLoginFragment>().field(R.id.registerTextView).performClick()
        // Register is built from the intent login started when its register link was tapped.
        val register = start(RegisterActivity::class.java, shadowOf(login).nextStartedActivity).get()
        assertTrue(captchaShown(register))
        register.field(R.id.phoneNumberEditT).text = "13800000601"
        // Types the captcha text the server currently holds.
        register.field(R.id.verificationEdit).text = TestSupport.server.captchaText()
        register.field(R.id.sendVerificationBtn).performClick()
        assertTrue(toastSays("验证码已发送"))
        register.field(R.id.verificationCodeEdit).text = TestSupport.server.lastCode("register", "13800000601")
        register.field(R.id.loginPasswordEdit).text = "pw601"
        register.field(R.id.confirmPasswordEditT).text = "pw601"
        register.findViewById<CheckBox>(R.id.agreeRB)!!.isChecked = true
        register.field(R.id.commitBtn).performClick()
        // Registering closes both screens, and login hands back 202, the same code as after a
        // login.
        assertTrue(TestSupport.waitFor { login.isFinishing })
        assertEquals(202, shadowOf(login).resultCode)
        assertTrue(register.isFinishing)
    }

    @Test
    fun errorHandlersLogAFailureThatHasNoMessage() {
        // Each handler gets an exception with no message; the test passes as long as none of them
        // throws.
        for (handler in listOf(ImageLoadErrorHandler, CaptchaErrorHandler, SendCodeErrorHandler, MessageErrorLogger)) {
            handler.accept(java.io.IOException())
        }
    }
}
