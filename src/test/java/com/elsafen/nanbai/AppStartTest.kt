/*
 * Checks the app's start path under Robolectric: the launcher screen sends a first-time user to
 * the guide, and the guide's last page stores that the user has been seen and opens the main
 * screen. A returning user goes straight to the main screen, with the home page loading in its web
 * view. Each test reads the intents the screens started rather than letting them run, and starts
 * the next screen itself with that intent.
 */
package com.elsafen.nanbai

import android.Manifest
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.ui.activity.GuideActivity
import com.elsafen.nanbai.ui.activity.SplashActivity
import com.orhanobut.hawk.Hawk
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
class AppStartTest {
    @Before
    fun setUp() {
        // Reading the lazy property starts this sandbox's stub server before any screen is built.
        TestSupport.server
    }

    @After
    fun tearDown() = closeAll()

    @Test
    fun firstStartOpensGuide() {
        // Nothing is stored under "isFirst" yet, so the launcher treats this as a first start.
        val splash = start(SplashActivity::class.java).get()
        assertEquals(GuideActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun guideEnterOnLastPageStoresNotFirstAndOpensMain() {
        val guide = start(GuideActivity::class.java).get()
        val enter = guide.findViewById<Button>(R.id.btn_enter)!!
        assertEquals(View.GONE, enter.visibility)
        // Index 2 is the third page, and the enter button appears only there.
        guide.findViewById<ViewPager>(R.id.view_pager)!!.currentItem = 2
        assertEquals(View.VISIBLE, enter.visibility)
        enter.performClick()
        // Reading with a default of true gives false only if the click stored false.
        assertFalse(Hawk.get("isFirst", true))
        assertEquals(MainActivity::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
    }

    @Test
    fun laterStartShowsMainWithHomePageLoading() {
        Hawk.put("isFirst", false)
        // Granted beforehand so the launcher goes on without asking for permissions.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val splash = start(SplashActivity::class.java).get()
        // The main screen is not started during setup, so this polls while the main looper runs.
        assertTrue(TestSupport.waitFor { shadowOf(splash).peekNextStartedActivity() != null })
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Built from the launcher's own intent, so any extras it set reach the main screen.
        val main = start(MainActivity::class.java, next).get()
        val home = MainActivity.mHomeFragment!!
        assertTrue(home.isVisible)
        assertEquals(ApiUrls.homeUrl(), shadowOf(home.mWebView.view as android.webkit.WebView).lastLoadedUrl)
        assertEquals(R.id.navigation_home, main.findViewById<android.support.design.widget.BottomNavigationView>(R.id.navigation)!!.selectedItemId)
    }
}
