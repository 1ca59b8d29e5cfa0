/*
 * Runs the app as a manual check rather than an assertion. It starts the stub server and the
 * launcher screen, then follows up to four started screens, waiting three seconds on each and
 * printing its visible texts, its web view URLs and any dialog still showing. The last screen
 * reached is drawn into a PNG. With the returning property set, a stored flag and granted storage
 * permissions let the app skip the first-start guide and the permission request.
 */
package com.elsafen.nanbai

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elsafen.nanbai.ui.activity.SplashActivity
import com.orhanobut.hawk.Hawk
import com.tencent.smtt.sdk.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start command: the stub server, then the launcher activity, time moving on as for a waiting user;
 * prints each screen (activity, visible texts, web view URLs) and saves target/screen.png.
 * -Dreturning=true starts as a returning user who allows the storage permission.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        println("Stub server on port " + TestSupport.server.port())
        if (System.getProperty("returning") == "true") {
            Hawk.put("isFirst", false)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        for (screen in 1..4) {
            // The condition is never met, so this always runs the full three seconds, idling the
            // main looper as a waiting user would.
            TestSupport.waitFor(3000) { false }
            show(activity)
            // No new start means the flow has settled on this screen.
            val next = shadowOf(activity).nextStartedActivity ?: break
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
        val root = activity.window.decorView
        // A zero-sized decor view would make createBitmap throw, so each side is at least 1 pixel.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target folder must already exist in the working directory, or the stream fails to
        // open.
        FileOutputStream(File("target/screen.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png")
    }

    private fun show(activity: Activity) {
        println("== " + activity.javaClass.simpleName)
        print(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog")
            print(it.window!!.decorView)
        }
    }

    private fun print(view: View) {
        // isShown is false when this view or any ancestor is hidden, so a hidden subtree prints
        // nothing.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  text: " + view.text)
        if (view is WebView) println("  web view: " + view.url)
        // Walks depth first in child order, so the printout follows the layout's order.
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
