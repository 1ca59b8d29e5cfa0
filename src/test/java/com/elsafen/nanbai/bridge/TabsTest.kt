package com.elsafen.nanbai.bridge

import android.content.Intent
import android.support.design.widget.BottomNavigationView
import com.blankj.utilcode.util.AppUtils
import com.elsafen.nanbai.MainActivity
import com.elsafen.nanbai.R
import com.elsafen.nanbai.api.ApiUrls
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
    /** Exiting would end the test process: the exit is recorded instead. */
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
    fun tearDown() = Page.closeAll()

    private fun hidden(main: MainActivity, tag: String) = main.supportFragmentManager.findFragmentByTag(tag)!!.isHidden

    @Test
    fun eachTabLoadsItsPageAndReselectingReloadsItsStartPage() {
        val main = Page.main().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.navigation)!!
        assertEquals(ApiUrls.homeUrl(), Page.shadow(Page.tab(main, "home")).lastLoadedUrl)
        nav.selectedItemId = R.id.navigation_category
        Page.idle()
        assertEquals(ApiUrls.categoryUrl(), Page.shadow(Page.tab(main, "category")).lastLoadedUrl)
        nav.selectedItemId = R.id.navigation_cart
        Page.idle()
        val cart = Page.tab(main, "cart")
        assertEquals(ApiUrls.cartUrl(), Page.shadow(cart).lastLoadedUrl)
        assertTrue(hidden(main, "home") && hidden(main, "category") && !hidden(main, "cart"))

        cart.loadUrl(ApiUrls.getBaseUrl() + "/goods/1")
        nav.selectedItemId = R.id.navigation_cart
        assertEquals(ApiUrls.cartUrl(), Page.shadow(cart).lastLoadedUrl)
    }

    @Test
    fun switchDataAndTheBridgesSwitchSelectATab() {
        val controller = Page.main()
        val main = controller.get()
        val nav = main.findViewById<BottomNavigationView>(R.id.navigation)!!
        controller.newIntent(Intent(main, MainActivity::class.java).putExtra("switchData", "cart"))
        Page.idle()
        assertEquals(R.id.navigation_cart, nav.selectedItemId)
        assertFalse(hidden(main, "cart"))
        controller.newIntent(Intent(main, MainActivity::class.java).putExtra("switchData", "nowhere"))
        assertEquals(R.id.navigation_cart, nav.selectedItemId)

        // a pushed page asks for the category tab: MainActivity (singleTask) gets the intent
        val page = Page.open(ApiUrls.getBaseUrl() + "/goods/1")
        Page.send(Page.web(page), "switch", "category")
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        controller.newIntent(intent)
        Page.idle()
        assertEquals(R.id.navigation_category, nav.selectedItemId)
        assertFalse(hidden(main, "category"))

        // a tab's own page does not switch
        Page.send(Page.tab(main, "home"), "switch", "cart")
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun backShowsTheExitToastAndBackAgainWithin3sExits() {
        val main = Page.main().get()
        val exits = ShadowAppUtils.exits
        main.onBackPressed()
        assertEquals(main.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertEquals(exits + 1, ShadowAppUtils.exits)
        assertTrue(main.isFinishing)
    }
}
