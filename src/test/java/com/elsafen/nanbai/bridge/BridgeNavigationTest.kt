package com.elsafen.nanbai.bridge

import android.view.View
import android.widget.TextView
import com.elsafen.nanbai.*
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.ui.activity.LoginActivity
import com.elsafen.nanbai.ui.activity.WebViewActivity
import com.orhanobut.hawk.Hawk
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeNavigationTest {
    @After
    fun tearDown() = closeAll()

    @Test
    fun pushOpensThePageWithItsStyleTitleAndBackButton() {
        val main = startMain().get()
        send(tab(main, "home"), "push", mapOf("url" to "$host/goods/1", "style" to "style01"))
        val pushed = shadowOf(main).nextStartedActivityForResult
        assertEquals(200, pushed.requestCode)
        val page = start(WebViewActivity::class.java, pushed.intent).get()
        assertEquals("$host/goods/1", url(web(page)))
        val toolbar = page.findViewById<View>(R.id.toolbarWeb)!!
        assertEquals(View.VISIBLE, toolbar.visibility)
        shadow(web(page)).webChromeClient.onReceivedTitle(web(page).view as android.webkit.WebView, "商品详情")
        assertEquals("商品详情", toolbar.findViewById<TextView>(R.id.toolbar_title)!!.text.toString())
        toolbar.findViewById<View>(R.id.toolbar_back)!!.performClick()
        assertTrue(page.isFinishing)

        assertEquals(View.GONE, openPage("/goods/2").findViewById<View>(R.id.toolbarWeb)!!.visibility)
    }

    @Test
    fun backAndDisPresentCloseThePageButNotATab() {
        for (handler in listOf("back", "disPresent")) {
            val page = openPage("/goods/1")
            send(web(page), handler)
            assertTrue(handler, page.isFinishing)
        }
        val main = startMain().get()
        send(tab(main, "home"), "back", "true")
        assertFalse(main.isFinishing)
    }

    @Test
    fun inPresentIsCalledOnThePageWithTheHandlerObjectAsData() {
        val message = received(web(openPage("/goods/1")))!!
        assertEquals("inPresent", message.getString("handlerName"))
        assertTrue(message.containsKey("data"))
        assertNull(message["callbackId"])
    }

    @Test
    fun loadInAPageOpensLogin() {
        val main = startMain().get()
        val page = openPage("/order/confirm")
        send(web(page), "load")
        var login = shadowOf(page).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        assertEquals(101, login.requestCode)

        // across: the page stays until backing out of Login answers 104
        send(web(page), "load", "across")
        login = shadowOf(page).nextStartedActivityForResult
        assertTrue(login.intent.getBooleanExtra("across", false))
        assertFalse(page.isFinishing)
        val loginScreen = start(LoginActivity::class.java, login.intent).get()
        loginScreen.findViewById<View>(R.id.toolbar_back)!!.performClick()
        shadowOf(page).receiveResult(login.intent, shadowOf(loginScreen).resultCode, null)
        assertTrue(page.isFinishing)

        // logoutsuccess: the session is forgotten, Login opens for Mine, the tabs refresh
        Hawk.put("SID", "abc")
        tab(main, "home").loadUrl("$host/goods/1")
        val settings = openPage("/member/settings")
        send(web(settings), "load", "logoutsuccess")
        assertFalse(Hawk.contains("SID"))
        login = shadowOf(settings).nextStartedActivityForResult
        assertTrue(login.intent.getBooleanExtra("isMine", false))
        assertEquals(100, login.requestCode)
        assertEquals(ApiUrls.homeUrl(), url(tab(main, "home")))
    }

    @Test
    fun loadInATabOpensLoginByTheTabsTag() {
        val main = startMain().get()
        send(tab(main, "home"), "load")
        var login = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        assertEquals(101, login.requestCode and 0xffff)

        send(tab(main, "home"), "load", "logoutsuccess")
        login = shadowOf(main).nextStartedActivityForResult
        assertEquals(100, login.requestCode)
        assertTrue(login.intent.getBooleanExtra("isMine", false))
    }
}
