package com.elsafen.nanbai.bridge

import android.Manifest
import android.content.Intent
import android.net.Uri
import com.elsafen.nanbai.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    @After
    fun tearDown() = closeAll()

    @Test
    fun backCallsDelmemoThenGoesBackInHistoryOrCloses() {
        val page = openPage("/goods/1")
        val history = shadow(web(page))
        history.setCanGoBack(true)
        page.onBackPressed()
        assertEquals("delmemo", received(web(page))!!.getString("handlerName"))
        assertEquals(1, history.goBackInvocations)
        assertFalse(page.isFinishing)
        history.setCanGoBack(false)
        page.onBackPressed()
        assertTrue(page.isFinishing)
    }

    @Test
    fun afterShowshadeBackCallsCloseshadeInstead() {
        val page = openPage("/goods/1")
        send(web(page), "showshade")
        page.onBackPressed()
        val message = received(web(page))!!
        assertEquals("closeshade", message.getString("handlerName"))
        assertEquals("true", message.getString("data"))
        assertFalse(page.isFinishing)
        page.onBackPressed()
        assertEquals("delmemo", received(web(page))!!.getString("handlerName"))
        assertTrue(page.isFinishing)
    }

    @Test
    fun anAddressPickUrlReturnsResult300WithTheUrl() {
        val page = openPage("/member/address")
        val view = web(page).view as android.webkit.WebView
        val client = shadow(web(page)).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(view, "$host/goods/2"))
        assertFalse(page.isFinishing)
        assertTrue(client.shouldOverrideUrlLoading(view, "$host/order/confirm.html?addr_id=7"))
        assertEquals(300, shadowOf(page).resultCode)
        assertEquals("$host/order/confirm.html?addr_id=7", shadowOf(page).resultIntent.getStringExtra("url"))
        assertTrue(page.isFinishing)
    }

    @Test
    fun callphoneAsksThePhonePermissionThenDials() {
        val page = openPage("/order/1")
        send(web(page), "callphone", mapOf("phone" to "4001234567"))
        val asked = shadowOf(page).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), asked.requestedPermissions.toList())
        shadowOf(page).clearNextStartedActivities()
        answerPermissions(page, false)
        assertNull(shadowOf(page).nextStartedActivity)

        answerPermissions(page, true)
        val dial = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:4001234567"), dial.data)
    }
}
