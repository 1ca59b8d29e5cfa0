package com.elsafen.nanbai.account

import android.content.pm.PackageManager
import android.widget.ImageView
import com.elsafen.nanbai.*
import com.elsafen.nanbai.ui.activity.SplashActivity
import com.orhanobut.hawk.Hawk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @After
    fun tearDown() = closeAll()

    @Test
    fun startPictureShownThenMainAfterStoragePermission() {
        TestSupport.server
        Hawk.put("isFirst", false)
        val splash = start(SplashActivity::class.java).get()
        assertTrue(TestSupport.waitFor { splash.findViewById<ImageView>(R.id.imageView)!!.drawable != null })
        assertTrue(TestSupport.waitFor { shadowOf(splash).lastRequestedPermission != null })
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).nextStartedActivity.action)
        assertNull(shadowOf(splash).peekNextStartedActivity())

        answerPermissions(splash, true)
        assertTrue(TestSupport.waitFor { shadowOf(splash).peekNextStartedActivity() != null })
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
