/*
 * Drives the login screen end to end against a stub server: reaching it from the Mine tab,
 * password and SMS-code login, their input rules and button states, server errors, unreadable
 * answers, and requests left running when the screen closes. A successful login is judged by the
 * result code handed back, the session id stored, a message sent to the home page, and refresh
 * events for all four tabs, which TabRefreshes collects from EventBus between setUp and tearDown.
 * Users are registered on the stub server through the app's client before the screens are driven.
 */
package com.elsafen.nanbai.account

import android.content.Intent
import android.support.design.widget.BottomNavigationView
import com.elsafen.nanbai.*
import com.elsafen.nanbai.event.AddCartEvent
import com.elsafen.nanbai.event.RefreshCategoryEvent
import com.elsafen.nanbai.event.RefreshHomeEvent
import com.elsafen.nanbai.event.UserRefreshEvent
import com.elsafen.nanbai.ui.account.PasswordLoginFragment
import com.elsafen.nanbai.ui.account.VerificationLoginFragment
import com.elsafen.nanbai.ui.activity.LoginActivity
import com.orhanobut.hawk.Hawk
import com.sun.net.httpserver.HttpServer
import com.tencent.smtt.sdk.CookieManager
import io.reactivex.plugins.RxJavaPlugins
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Records every event of the four refresh types in arrival order; it must be unregistered
     * after each test, or later tests would still feed it.
     */
    class TabRefreshes {
        val seen = mutableListOf<Any>()
        @Subscribe fun mine(e: UserRefreshEvent) { seen += e }
        @Subscribe fun home(e: RefreshHomeEvent) { seen += e }
        @Subscribe fun cart(e: AddCartEvent) { seen += e }
        @Subscribe fun category(e: RefreshCategoryEvent) { seen += e }
    }

    private val refreshes = TabRefreshes()

    @Before
    fun setUp() {
        TestSupport.server
        // Clears the web cookie store so no cookie from an earlier test reaches this one.
        CookieManager.getInstance().removeAllCookie()
        EventBus.getDefault().register(refreshes)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(refreshes)
        // Undoes the error handler that the last test installs.
        RxJavaPlugins.reset()
        closeAll()
    }

    private fun tapMine(main: MainActivity) {
        // Setting the selected item runs the navigation's listener as a tap would.
        main.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_mine
    }

    private fun mineShown(main: MainActivity) =
            TestSupport.waitFor { main.supportFragmentManager.findFragmentByTag("mine")?.isVisible == true }

    /** Mine tapped without a session: the Login screen the app opens, and the app's main screen under it. */
    private fun openLoginFromMine(): Pair<MainActivity, LoginActivity> {
        val main = startMain().get()
        tapMine(main)
        // The login screen is started for a result some time after the tap, so this polls rather
        // than checking at once.
        assertTrue(TestSupport.waitFor { shadowOf(main).peekNextStartedActivityForResult() != null })
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, request.intent.component!!.className)
        assertTrue(request.intent.getBooleanExtra("isMine", false))
        assertEquals(100, request.requestCode)
        // Built from the requested intent, so its isMine extra reaches the login screen.
        return main to start(LoginActivity::class.java, request.intent).get()
    }

    private fun assertLoggedIn(login: LoginActivity) {
        assertTrue(TestSupport.waitFor { login.isFinishing })
        assertEquals(202, shadowOf(login).resultCode)
        assertNotNull(Hawk.get<String>("SID"))
        // The home fragment is a static on MainActivity that startMain clears, so this is the one
        // made by this test's main screen.
        val page = MainActivity.mHomeFragment!!.mWebView.view as android.webkit.WebView
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("\"handlerName\":\"sensorslogin\""))
        // Counts distinct event classes, so several events of one type cannot hide a missing one;
        // 4 means every tab was told to refresh.
        assertEquals(4, refreshes.seen.map { it.javaClass }.toSet().size)
    }

    @Test
    fun mineTabWithLiveSessionShowsMine() {
        // keepSession leaves SID stored, so the tab finds a live session.
        registerUser("13800000101", "pw101", keepSession = true)
        val main = startMain().get()
        tapMine(main)
        assertTrue(mineShown(main))
        // No screen was started, so no login was asked for.
        assertNull(shadowOf(main).peekNextStartedActivity())
    }

    @Test
    fun passwordLoginRulesServerErrorAndSignButton() {
        val (_, login) = openLoginFromMine()
        val page = login.page<PasswordLoginFragment>()
        val phone = page.field(R.id.phoneNumberEditT)
        val password = page.field(R.id.passwordEditT)
        val sign = page.field(R.id.signButton)
        // performClick runs the listener even on a disabled button, so the clicks below reach each
        // rule in turn: empty phone, bad format, empty password.
        assertFalse(sign.isEnabled)
        sign.performClick()
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast())
        phone.text = "12345"
        sign.performClick()
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast())
        phone.text = "13800000201"
        sign.performClick()
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast())
        assertFalse(sign.isEnabled)
        password.text = "nope"
        // The button turns on only once both fields have text, and its background follows that
        // state.
        assertTrue(sign.isEnabled)
        assertEquals(R.mipmap.ic_rectangle_yellow, shadowOf(sign.background).createdFromResId)
        sign.performClick()
        // This phone was never registered, so the server's error shows as a toast and the screen
        // stays open.
        assertTrue(toastSays("账号不存在"))
        assertFalse(login.isFinishing)
        phone.text = ""
        assertFalse(sign.isEnabled)
        assertEquals(R.drawable.button_unactive, shadowOf(sign.background).createdFromResId)
    }

    @Test
    fun passwordLoginFromMineTabSucceedsAndShowsMine() {
        // Without keepSession the stored SID is deleted, so the tab must go through login.
        registerUser("13800000202", "pw202")
        val (main, login) = openLoginFromMine()
        val page = login.page<PasswordLoginFragment>()
        page.field(R.id.phoneNumberEditT).text = "13800000202"
        page.field(R.id.passwordEditT).text = "pw202"
        page.field(R.id.signButton).performClick()
        assertLoggedIn(login)
        // Hands the login's result code to the main screen as the system would after the login
        // screen closes.
        shadowOf(main).receiveResult(Intent(main, LoginActivity::class.java), shadowOf(login).resultCode, null)
        assertTrue(mineShown(main))
    }

    @Test
    fun smsLoginSendsCodeWithCountdownThenLogsIn() {
        val (_, login) = openLoginFromMine()
        val page = login.page<VerificationLoginFragment>()
        val phone = page.field(R.id.phoneNumberEditT)
        val send = page.field(R.id.sendVerificationBtn)
        send.performClick()
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast())
        // Seven digits is not empty but still fails the format rule.
        phone.text = "1380000"
        send.performClick()
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast())
        phone.text = "13800000301"
        send.performClick()
        assertTrue(toastSays("验证码已发送"))
        countsDownFromSend(send)

        // On this page the password field takes the SMS code; a wrong code gets the server's error
        // toast.
        page.field(R.id.passwordEditT).text = "x"
        page.field(R.id.signButton).performClick()
        assertTrue(toastSays("账号不存在"))
        // The stub server keeps the last code it issued for each purpose and phone.
        page.field(R.id.passwordEditT).text = TestSupport.server.lastCode("login", "13800000301")
        page.field(R.id.signButton).performClick()
        assertLoggedIn(login)
    }

    @Test
    fun sendCodeErrorOrFailedRequestGivesTheButtonBackAndAnUnreadableLoginAnswerToasts() {
        // A throwaway local server on a free port answers the two paths with fixed bodies: a JSON
        // error for sending a code and plain non-JSON text for login.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            for ((path, body) in mapOf("/api/sendCode" to """{"error":"发送太频繁"}""", "/api/login" to "busy")) {
                // A length of 0 makes the server send the body chunked, so a body of any length
                // fits.
                createContext(path) { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write(body.toByteArray()) } }
            }
            start()
        }
        // The screen is built after this, and the test relies on its requests going to this host
        // instead of the stub server.
        System.setProperty("nanbai.host", "http://localhost:" + server.address.port)
        val login = start(LoginActivity::class.java).get()
        val password = login.page<PasswordLoginFragment>()
        password.field(R.id.phoneNumberEditT).text = "13800000401"
        password.field(R.id.passwordEditT).text = "pw401"
        password.field(R.id.signButton).performClick()
        assertTrue(toastSays("登录失败"))

        val page = login.page<VerificationLoginFragment>()
        val send = page.field(R.id.sendVerificationBtn)
        page.field(R.id.phoneNumberEditT).text = "13800000401"
        send.performClick()
        assertTrue(toastSays("发送太频繁"))
        // After an error answer the button can be used again at once, without a countdown.
        assertTrue(send.isEnabled)
        server.stop(0)
        // With the server stopped the request cannot connect; the button is off while it runs and
        // back on after the failure.
        send.performClick()
        assertFalse(send.isEnabled)
        assertTrue(TestSupport.waitFor { send.isEnabled })
    }

    @Test
    fun leavingLoginWhileItsRequestsRunCrashesNothing() {
        val errors = mutableListOf<Throwable>()
        // Collects errors RxJava could not deliver, such as a result arriving after its subscriber
        // went away.
        RxJavaPlugins.setErrorHandler { errors += it }
        val controller = start(LoginActivity::class.java)
        val password = controller.get().page<PasswordLoginFragment>()
        password.field(R.id.phoneNumberEditT).text = "13800000402"
        password.field(R.id.passwordEditT).text = "pw402"
        password.field(R.id.signButton).performClick()
        val page = controller.get().page<VerificationLoginFragment>()
        page.field(R.id.phoneNumberEditT).text = "13800000402"
        page.field(R.id.sendVerificationBtn).performClick()
        // Closes the screen while both requests may still be running; closeAll later runs this
        // again, and its runCatching absorbs any failure.
        controller.pause().stop().destroy()
        // Waits up to 1.5 s for a late error; none appearing is the passing case.
        TestSupport.waitFor(1500) { errors.isNotEmpty() }
        assertEquals(listOf<Throwable>(), errors)
    }
}
