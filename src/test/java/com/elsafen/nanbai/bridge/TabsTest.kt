package com.elsafen.nanbai.bridge

import android.content.Intent
import android.graphics.drawable.StateListDrawable
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.ImageView
import com.blankj.utilcode.util.AppUtils
import com.elsafen.nanbai.*
import com.elsafen.nanbai.api.ApiUrls
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TabsTest.ShadowAppUtils::class], instrumentedPackages = ["com.blankj.utilcode.util.AppUtils"])
class TabsTest {
    /** Exiting would end the test process: the exit is counted instead. */
    @Implements(value = AppUtils::class, isInAndroidSdk = false)
    class ShadowAppUtils {
        companion object {
            var exits = 0

            @JvmStatic
            @Implementation
            fun exitApp() {
                exits++
            }
        }
    }

    @After
    fun tearDown() = closeAll()

    private fun hidden(main: MainActivity, tag: String) = main.supportFragmentManager.findFragmentByTag(tag)!!.isHidden

    /** Whether the bar draws [item]'s icon in its checked picture, the first of its state list. */
    private fun iconChecked(nav: BottomNavigationView, item: Int): Boolean {
        val icon = nav.findViewById<View>(item)!!.findViewById<ImageView>(android.support.design.R.id.icon)!!.drawable as StateListDrawable
        return icon.current === icon.getStateDrawable(0)
    }

    @Test
    fun eachTabLoadsItsPageAndReselectingReloadsItsStartPage() {
        val main = startMain().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.navigation)!!
        assertEquals(ApiUrls.homeUrl(), url(tab(main, "home")))
        assertTrue(iconChecked(nav, R.id.navigation_home) && !iconChecked(nav, R.id.navigation_cart))
        nav.selectedItemId = R.id.navigation_category
        idle()
        assertEquals(ApiUrls.categoryUrl(), url(tab(main, "category")))
        nav.selectedItemId = R.id.navigation_cart
        idle()
        assertEquals(ApiUrls.cartUrl(), url(tab(main, "cart")))
        assertTrue(hidden(main, "home") && hidden(main, "category") && !hidden(main, "cart"))
        assertTrue(iconChecked(nav, R.id.navigation_cart) && !iconChecked(nav, R.id.navigation_home))

        tab(main, "cart").loadUrl("$host/goods/1")
        nav.selectedItemId = R.id.navigation_cart
        assertEquals(ApiUrls.cartUrl(), url(tab(main, "cart")))
    }

    @Test
    fun aRecreatedScreenShowsANewHomeTabAndTheOldTabsLatePageStartIsHarmless() {
        val controller = startMain()
        val old = tab(controller.get(), "home")
        controller.recreate()
        idle()
        val home = controller.get().supportFragmentManager.findFragmentByTag("home")!!
        assertTrue(home.isVisible)
        assertSame(home, MainActivity.mHomeFragment)
        shadow(old).webViewClient.onPageStarted(old.view as android.webkit.WebView, ApiUrls.homeUrl(), null)
    }

    @Test
    fun switchDataAndTheBridgesSwitchSelectATab() {
        val controller = startMain()
        val main = controller.get()
        val nav = main.findViewById<BottomNavigationView>(R.id.navigation)!!
        controller.newIntent(Intent(main, MainActivity::class.java).putExtra("switchData", "cart"))
        idle()
        assertEquals(R.id.navigation_cart, nav.selectedItemId)
        assertFalse(hidden(main, "cart"))
        controller.newIntent(Intent(main, MainActivity::class.java).putExtra("switchData", "nowhere"))
        assertEquals(R.id.navigation_cart, nav.selectedItemId)

        // a pushed page asks for the category tab: MainActivity (singleTask) gets the intent
        val page = openPage("/goods/1")
        send(web(page), "switch", "category")
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        controller.newIntent(intent)
        idle()
        assertEquals(R.id.navigation_category, nav.selectedItemId)
        assertFalse(hidden(main, "category"))

        // a tab's own page does not switch
        send(tab(main, "home"), "switch", "cart")
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun backShowsTheExitToastAndBackAgainWithin3sExits() {
        val main = startMain().get()
        val exits = ShadowAppUtils.exits
        main.onBackPressed()
        assertEquals(main.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertEquals(exits + 1, ShadowAppUtils.exits)
        assertTrue(main.isFinishing)
    }
}
