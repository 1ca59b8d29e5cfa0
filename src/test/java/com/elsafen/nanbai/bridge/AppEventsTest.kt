package com.elsafen.nanbai.bridge

import android.support.design.widget.BottomNavigationView
import com.elsafen.nanbai.*
import com.elsafen.nanbai.api.ApiUrls
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppEventsTest {
    @After
    fun tearDown() = closeAll()

    @Test
    fun loginAndLogoutFromAPageReloadAllFourTabsAlsoAfterTheAppWasInTheBackground() {
        val controller = startMain()
        val main = controller.get()
        val nav = main.findViewById<BottomNavigationView>(R.id.navigation)!!
        nav.selectedItemId = R.id.navigation_category
        nav.selectedItemId = R.id.navigation_cart
        idle()
        // Mine comes up as the app shows it: Login's result 202 for request 100
        send(tab(main, "home"), "load", "logoutsuccess")
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, 202, null)
        idle()
        controller.pause().stop().start().resume()

        val page = openPage("/member/login")
        for (handler in listOf("loginsuccess", "logoutsuccess")) {
            for (tag in listOf("home", "category", "cart")) tab(main, tag).loadUrl("$host/goods/1")
            val mineReloads = shadow(tab(main, "mine")).reloadInvocations
            send(web(page), handler)
            assertEquals(ApiUrls.homeUrl(), url(tab(main, "home")))
            assertEquals(ApiUrls.categoryUrl(), url(tab(main, "category")))
            assertEquals(ApiUrls.cartUrl(), url(tab(main, "cart")))
            assertEquals(mineReloads + 1, shadow(tab(main, "mine")).reloadInvocations)
        }
    }

    @Test
    fun backWithTrueReloadsThePreviousPage() {
        val previous = shadow(web(openPage("/order/list")))
        val reloads = previous.reloadInvocations
        val detail = openPage("/order/1")
        send(web(detail), "back", "true")
        assertTrue(detail.isFinishing)
        assertEquals(reloads + 1, previous.reloadInvocations)

        val other = openPage("/order/2")
        send(web(other), "back")
        assertTrue(other.isFinishing)
        assertEquals(reloads + 1, previous.reloadInvocations)
    }

    @Test
    fun addcartReloadsTheCart() {
        val main = startMain().get()
        main.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_cart
        idle()
        val cart = shadow(tab(main, "cart"))
        cart.performSuccessfulPageLoadClientCallbacks()
        tab(main, "cart").loadUrl("$host/goods/1")
        send(web(openPage("/goods/2")), "addcart")
        assertEquals(ApiUrls.cartUrl(), cart.lastLoadedUrl)

        // on its own start page the cart reloads it
        val reloads = cart.reloadInvocations
        send(tab(main, "home"), "addcart")
        assertEquals(reloads + 1, cart.reloadInvocations)
    }
}
