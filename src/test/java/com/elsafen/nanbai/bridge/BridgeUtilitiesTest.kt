package com.elsafen.nanbai.bridge

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.inputmethod.InputMethodManager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.elsafen.nanbai.*
import com.elsafen.nanbai.thirdparty.MyJPushReceiver
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BridgeUtilitiesTest {
    @After
    fun tearDown() = closeAll()

    @Test
    fun shearPlateCopiesToTheClipboard() {
        val page = openPage("/goods/1")
        send(web(page), "shearPlate", "$host/goods/1?share=1")
        val clipboard = page.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("$host/goods/1?share=1", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制内容到剪切板", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun showkeyboardAndHidekeyboard() {
        val page = openPage("/search")
        val input = shadowOf(page.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        send(web(page), "showkeyboard")
        assertTrue(input.isSoftInputVisible)
        send(web(page), "hidekeyboard")
        assertFalse(input.isSoftInputVisible)
    }

    @Test
    fun getCacheAnswersTheCacheSize() {
        val page = openPage("/member/settings")
        page.cacheDir.listFiles()!!.forEach { it.deleteRecursively() }
        File(page.cacheDir, "page.html").writeBytes(ByteArray(2048))
        send(web(page), "getCache", callbackId = "cb1")
        assertEquals("2.0K", answer(web(page), "cb1"))
    }

    @Test
    fun clearCacheFileAsksThenClearsOnAgree() {
        val page = openPage("/member/settings")
        val file = File(page.cacheDir, "page.html").apply { writeBytes(ByteArray(2048)) }
        send(web(page), "clearCacheFile", callbackId = "cb1")
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        idle()
        assertTrue(file.exists())
        assertNull(answer(web(page), "cb1"))

        send(web(page), "clearCacheFile", callbackId = "cb2")
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        idle()
        assertFalse(file.exists())
        assertEquals("清理成功", ShadowToast.getTextOfLatestToast())
        assertEquals("true", answer(web(page), "cb2"))
    }

    @Test
    fun setStatusBarColorColoursTheBarForAHashColourOtherThanWhite() {
        val page = openPage("/goods/1")
        send(web(page), "setStatusBarColor", "#FF0000")
        assertEquals(Color.RED, page.window.statusBarColor)
        for (ignored in listOf("#FFFFFF", "0000FF", "#GG0000")) {
            send(web(page), "setStatusBarColor", ignored)
            assertEquals(ignored, Color.RED, page.window.statusBarColor)
        }
    }

    @Test
    fun getVersionAnswersTheVersionName() {
        val page = openPage("/member/about")
        send(web(page), "getVersion", callbackId = "cb1")
        assertEquals("1.0.0", answer(web(page), "cb1"))
    }

    @Test
    fun hidebackAnswersTrue() {
        val home = tab(startMain().get(), "home")
        send(home, "hideback", callbackId = "cb1")
        assertEquals(true, answer(home, "cb1"))
    }

    @Test
    fun getPushRegistrationIdAnswersTheStoredIdOnlyOnceThereIsOne() {
        val main = startMain().get()
        val home = tab(main, "home")
        send(home, "getPushRegistrationId", callbackId = "cb1")
        assertNull(answer(home, "cb1"))

        MyJPushReceiver().onReceive(main, Intent("cn.jpush.android.intent.REGISTRATION")
                .putExtra("cn.jpush.android.REGISTRATION_ID", "reg-42"))
        send(home, "getPushRegistrationId", callbackId = "cb2")
        assertEquals("reg-42", answer(home, "cb2"))
    }
}
