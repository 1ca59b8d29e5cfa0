package com.elsafen.nanbai.device

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import com.elsafen.nanbai.*
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileInputTest {
    @After
    fun tearDown() = closeAll()

    @Test
    fun tabFileInputGetsPickedImageAndCancelAnswersNull() {
        val main = startMain().get()
        val web = MainActivity.mHomeFragment!!.mWebView.view as android.webkit.WebView
        val unanswered = arrayOf(Uri.EMPTY)
        var picked: Array<Uri>? = unanswered
        val image = Uri.parse("content://media/external/images/media/5")
        /** The page's file input opens the chooser; the user answers it. */
        fun pick(resultCode: Int, result: Intent?): Intent {
            picked = unanswered
            assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { picked = it }, null))
            val started = shadowOf(main).nextStartedActivityForResult
            assertEquals(3333, started.requestCode and 0xffff)
            shadowOf(main).receiveResult(started.intent, resultCode, result)
            return started.intent.getParcelableExtra(Intent.EXTRA_INTENT)!!
        }

        val chooser = pick(Activity.RESULT_OK, Intent().setData(image))
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        assertEquals("image/*", chooser.type)
        assertArrayEquals(arrayOf(image), picked)
        pick(Activity.RESULT_CANCELED, null)
        assertNull(picked)
        pick(Activity.RESULT_CANCELED, Intent().setData(image))
        assertNull(picked)
    }
}
