package com.elsafen.nanbai

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Starts the stub server once and points the app at it; waits as a user would, letting the main looper run. */
object TestSupport {
    val server: StubServer by lazy {
        StubServer.start(0).also { System.setProperty("nanbai.host", "http://localhost:" + it.port()) }
    }

    fun waitFor(timeoutMs: Long = 8000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }
}
