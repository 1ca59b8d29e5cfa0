package com.elsafen.nanbai.thirdparty

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.alibaba.fastjson.JSONObject
import com.alipay.sdk.app.PayTask
import com.elsafen.nanbai.*
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.event.RefreshProOrCartEvent
import com.elsafen.nanbai.ui.activity.WebViewActivity
import com.elsafen.nanbai.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelpay.PayResp
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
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
class PayTest {
    private lateinit var page: WebViewActivity
    private var payEvents = 0

    @Before
    fun setUp() {
        page = openPage("/order/1", relative = true)
    }

    @After
    fun tearDown() {
        PayTask.clearTestAnswer()
        EventBus.getDefault().unregister(this)
        closeAll()
    }

    @Subscribe
    fun onPayEvent(event: RefreshProOrCartEvent) {
        payEvents++
    }

    /** WeChat on the device: its package with its signing certificate and pay entry. */
    private fun installWeChat() {
        val certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(certificate))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "PayUI") }
            }
        })
    }

    /** WeChat answers the pay request through the SDK's channel; the answer starts WXPayEntryActivity. */
    private fun answer(errCode: Int): WXPayEntryActivity {
        shadowOf(app).clearNextStartedActivities()
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            bundle = Bundle().also { PayResp().apply { this.errCode = errCode }.toBundle(it) }
        })
        val intent = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        return enter(intent)
    }

    private fun enter(intent: Intent) = start(WXPayEntryActivity::class.java, intent).get().also {
        assertTrue(it.isFinishing)
        idle()
    }

    @Test
    fun wxpaySendsRequestAndTheAnswerLoadsSuccessOrCancels() {
        installWeChat()
        val view = shadow(web(page))
        val order = JSONObject.parseObject("""{"appid":"wx1","partnerid":"p1","prepayid":"pre9","package":"Sign=WXPay","noncestr":"n1","timestamp":"1","sign":"s1"}""")
        send(web(page), "wxpay", order)
        val request = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.mm", request.component!!.packageName)
        assertEquals("pre9", request.getStringExtra("_wxapi_payreq_prepayid"))

        // An intent that is not WeChat's answer closes the entry and broadcasts nothing.
        enter(Intent(app, WXPayEntryActivity::class.java))
        assertEquals("$host/order/1", view.lastLoadedUrl)

        answer(0)
        assertEquals(ApiUrls.getPaySuccessUrl(), view.lastLoadedUrl)

        send(web(page), "wxpay", order)
        answer(-2)
        assertTrue(view.lastEvaluatedJavascript.contains("\"handlerName\":\"cancelpay\""))
    }

    @Test
    fun alipayUrlAnswersUnpaidOrPaidAndOtherUrlsLoad() {
        val web = web(page).view as android.webkit.WebView
        val client = shadowOf(web).webViewClient
        val pay = "https://mclient.alipay.com/cashier/mobilepay.htm?order=1"
        EventBus.getDefault().register(this)

        assertTrue(client.shouldOverrideUrlLoading(web, pay))
        assertTrue(TestSupport.waitFor { shadowOf(web).lastEvaluatedJavascript?.contains("\"cancelpay\"") == true })
        assertEquals(0, payEvents)

        PayTask.setTestAnswer("9000", "$host/pay/return")
        assertTrue(client.shouldOverrideUrlLoading(web, pay))
        assertTrue(TestSupport.waitFor { payEvents == 1 })
        assertEquals("$host/pay/return", shadowOf(web).lastLoadedUrl)

        assertFalse(client.shouldOverrideUrlLoading(web, "$host/cart"))
    }
}
