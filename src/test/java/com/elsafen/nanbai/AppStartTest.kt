package com.elsafen.nanbai

import android.Manifest
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.ui.activity.GuideActivity
import com.elsafen.nanbai.ui.activity.SplashActivity
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun setUp() {
        TestSupport.server
    }

    @Test
    fun firstStartOpensGuide() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(GuideActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun guideEnterOnLastPageStoresNotFirstAndOpensMain() {
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val enter = guide.findViewById<Button>(R.id.btn_enter)!!
        assertEquals(View.GONE, enter.visibility)
        guide.findViewById<ViewPager>(R.id.view_pager)!!.currentItem = 2
        assertEquals(View.VISIBLE, enter.visibility)
        enter.performClick()
        assertFalse(Hawk.get("isFirst", true))
        assertEquals(MainActivity::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
    }

    @Test
    fun laterStartShowsMainWithHomePageLoading() {
        Hawk.put("isFirst", false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(TestSupport.waitFor { shadowOf(splash).peekNextStartedActivity() != null })
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val home = MainActivity.mHomeFragment!!
        assertTrue(home.isVisible)
        assertEquals(ApiUrls.homeUrl(), shadowOf(home.mWebView.view as android.webkit.WebView).lastLoadedUrl)
        assertEquals(R.id.navigation_home, main.findViewById<android.support.design.widget.BottomNavigationView>(R.id.navigation)!!.selectedItemId)
    }
}
