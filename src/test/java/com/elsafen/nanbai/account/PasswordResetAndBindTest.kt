/*
 * Covers two screens that send an SMS code and then submit it: resetting a forgotten password, and
 * binding a phone to a sign-in from an outside account, after which the app returns to the main
 * screen on its home tab. Each step checks the toast the app shows for the stub server's answer. A
 * wrong code is always tried before the code the server issued.
 */
package com.elsafen.nanbai.account

import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.view.View
import com.elsafen.nanbai.*
import com.elsafen.nanbai.ui.activity.BindingPhoneActivity
import com.elsafen.nanbai.ui.activity.ForgetPasswordActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PasswordResetAndBindTest {
    @Before
    fun setUp() {
        TestSupport.server
    }

    @After
    fun tearDown() = closeAll()

    @Test
    fun forgotPasswordSendsCodeResetsAndCloses() {
        // Registers the user whose password is reset; SID is deleted, so no session is involved.
        registerUser("13800000701", "old701")
        val screen = start(ForgetPasswordActivity::class.java).get()
        val phone = screen.field(R.id.phoneNumberEditT)
        val send = screen.field(R.id.sendVerificationBtn)
        val commit = screen.field(R.id.commitBtn)
        // An unregistered number is turned away when the code is requested.
        phone.text = "13800000799"
        send.performClick()
        assertTrue(toastSays("该手机号未注册"))
        phone.text = "13800000701"
        send.performClick()
        assertTrue(toastSays("验证码已发送"))
        countsDownFromSend(send)

        screen.field(R.id.verificationCodeEdit).text = "000000"
        screen.field(R.id.loginPasswordEdit).text = "new701"
        // Submit needs the code, the password and the confirmation all filled, and the
        // confirmation is still empty here.
        assertFalse(commit.isEnabled)
        screen.field(R.id.confirmPasswordEditT).text = "new701"
        assertTrue(commit.isEnabled)
        commit.performClick()
        // A code the server did not issue fails, and the screen stays open for another try.
        assertTrue(toastSays("验证码错误"))
        assertFalse(screen.isFinishing)
        screen.field(R.id.verificationCodeEdit).text = ""
        assertFalse(commit.isEnabled)
        assertEquals(R.drawable.button_unactive, shadowOf(commit.background).createdFromResId)
        // The last code the stub server issued for "reset" to this phone.
        screen.field(R.id.verificationCodeEdit).text = TestSupport.server.lastCode("reset", "13800000701")
        commit.performClick()
        assertTrue(toastSays("密码重置成功"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun bindPhoneByIntentGetsCodeAndOpensMainOnHome() {
        val mainController = startMain()
        val navigation = mainController.get().findViewById<BottomNavigationView>(R.id.navigation)!!
        // Leaves the main screen on the category tab, so the later switch back to home can be
        // seen.
        navigation.selectedItemId = R.id.navigation_category
        val intent = Intent(app, BindingPhoneActivity::class.java)
                .putExtra("com.elsafen.nanbai.type", "QQ")
                .putExtra("com.elsafen.nanbai.token", "token801")
                .putExtra("com.elsafen.nanbai.openid", "openid801")
        val bind = start(BindingPhoneActivity::class.java, intent).get()
        val send = bind.field(R.id.sendVerificationBtn)
        bind.field(R.id.phoneNumberEditT).text = "12345"
        send.performClick()
        assertTrue(toastSays("手机号码格式不正确"))
        bind.field(R.id.phoneNumberEditT).text = "13800000801"
        send.performClick()
        assertTrue(toastSays("验证码已发送"))
        countsDownFromSend(send)

        bind.field(R.id.verificationCodeEdit).text = "000000"
        bind.field(R.id.commitBtn).performClick()
        // The loading spinner shows while the bind request runs and hides once its answer, here an
        // error, arrives.
        assertEquals(View.VISIBLE, bind.findViewById<View>(R.id.spinKitView)!!.visibility)
        assertTrue(TestSupport.waitFor { bind.findViewById<View>(R.id.spinKitView)!!.visibility == View.GONE })
        bind.field(R.id.verificationCodeEdit).text = TestSupport.server.lastCode("bind", "13800000801")
        bind.field(R.id.commitBtn).performClick()
        assertTrue(TestSupport.waitFor { shadowOf(bind).peekNextStartedActivity() != null })
        val next = shadowOf(bind).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // This extra tells the main screen which tab to show.
        assertEquals("index", next.getStringExtra("switchData"))
        // Delivers the intent to the running main screen as a new intent, not a fresh start, so
        // the tab switch happens on the screen made above.
        mainController.newIntent(next)
        assertEquals(R.id.navigation_home, navigation.selectedItemId)
        assertTrue(TestSupport.waitFor { MainActivity.mHomeFragment!!.isVisible })
    }
}
