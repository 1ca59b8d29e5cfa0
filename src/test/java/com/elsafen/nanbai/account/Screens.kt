package com.elsafen.nanbai.account

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.TextView
import com.elsafen.nanbai.MainActivity
import com.elsafen.nanbai.R
import com.elsafen.nanbai.TestSupport
import com.elsafen.nanbai.api.ApiService
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.api.RetrofitClient
import com.orhanobut.hawk.Hawk
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Starts screens as the app does and closes them after a test, so their EventBus subscribers go away. */
object Screens {
    private val started = mutableListOf<ActivityController<*>>()

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
            Robolectric.buildActivity(cls, intent).also { started += it }.setup()

    fun closeAll() {
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
        MainActivity.mHomeFragment = null
        MainActivity.currentTab = R.id.navigation_home
    }

    /** A user of the stub server with this password, registered through the app's client (which keeps the session). */
    fun registerUser(phone: String, password: String, keepSession: Boolean = false) {
        val api = RetrofitClient.getInstance(RuntimeEnvironment.getApplication(), ApiUrls.getBaseUrl()).create(ApiService::class.java)
        api.getCaptcha().blockingFirst().close()
        api.sendSmsCode(phone, TestSupport.server.captchaText()).blockingFirst().close()
        api.register(phone, TestSupport.server.lastCode("register", phone), password, password, "true").blockingFirst().close()
        if (!keepSession) Hawk.delete("SID")
    }
}

fun View.field(id: Int): TextView = findViewById<TextView>(id)!!
fun Activity.field(id: Int): TextView = findViewById<TextView>(id)!!
inline fun <reified F : Fragment> FragmentActivity.page(): View =
        supportFragmentManager.fragments.filterIsInstance<F>().first().view!!
fun toastSays(text: String) = TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == text }
