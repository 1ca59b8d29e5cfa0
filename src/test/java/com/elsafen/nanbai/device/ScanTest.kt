package com.elsafen.nanbai.device

import android.app.Activity
import com.elsafen.nanbai.*
import com.google.zxing.client.android.CaptureActivity
import com.google.zxing.client.android.o
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest {
    @After
    fun tearDown() = closeAll()

    /** The camera sees [code] (or nothing) in the CaptureActivity [host] started, which hands its result back. */
    private fun scan(host: Activity, code: String?): Int {
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, started.intent.component!!.className)
        CaptureActivity.setTestImage(code?.let { o.a(it, 300, 300, null) })
        val capture = start(CaptureActivity::class.java, started.intent).get()
        shadowOf(host).receiveResult(started.intent, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
        return started.requestCode and 0xffff
    }

    @Test
    fun tabAsksCameraThenPageGetsScanResult() {
        val main = startMain().get()
        val web = MainActivity.mHomeFragment!!.mWebView
        send(web, "qrcodescan", callbackId = "scan")
        assertEquals(123, answerPermissions(main, true))
        assertEquals(111, scan(main, "https://shop.example/item/7"))
        assertEquals("https://shop.example/item/7", answer(web, "scan"))
        send(web, "qrcodescan", callbackId = "none")
        scan(main, null)
        assertNull(answer(web, "none"))
    }

    @Test
    fun pageScreenAsksCameraThenPageGetsScanResultOnceHeld() {
        val screen = openPage("/home")
        send(web(screen), "qrcodescan", callbackId = "scan")
        assertEquals(123, answerPermissions(screen, true))
        send(web(screen), "qrcodescan", callbackId = "scan")
        assertEquals(111, scan(screen, "CODE-42"))
        assertEquals("CODE-42", answer(web(screen), "scan"))
    }
}
