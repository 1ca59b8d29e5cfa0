package com.elsafen.nanbai.thirdparty

import android.content.Intent
import com.alibaba.fastjson.JSONObject
import com.elsafen.nanbai.*
import com.elsafen.nanbai.ui.activity.WebViewActivity
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push broadcasts reach MyJPushReceiver through its manifest declaration. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private fun push(action: String, extra: String, value: String?): Intent? {
        app.sendBroadcast(Intent("cn.jpush.android.intent.$action").addCategory(app.packageName).putExtra(extra, value))
        idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun registrationIdIsStored() {
        push("REGISTRATION", "cn.jpush.android.REGISTRATION_ID", null)
        assertFalse(Hawk.contains("RegistrationId"))
        push("REGISTRATION", "cn.jpush.android.REGISTRATION_ID", "rid-1")
        assertEquals("rid-1", Hawk.get<String>("RegistrationId"))
    }

    @Test
    fun openedNotificationOpensItsPageAndBadExtrasOpenMain() {
        val page = push("NOTIFICATION_OPENED", "cn.jpush.android.EXTRA",
                """{"event_params":{"url":"/goods/1","style":"style01"}}""")!!
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertTrue(page.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val data = JSONObject.parseObject(page.getStringExtra("data"))
        assertEquals("/goods/1", data.getString("url"))
        assertEquals("style01", data.getString("style"))
        assertTrue(data.getBooleanValue("isJpush"))

        val main = push("NOTIFICATION_OPENED", "cn.jpush.android.EXTRA", """{"msg":"no params"}""")!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
    }
}
