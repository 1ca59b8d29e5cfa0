package com.elsafen.nanbai

/**
 * The app as Robolectric starts it: a device gives the native library folder that Fresco's loader reads.
 * Each sandbox (one per graphics mode) has its own stub server, so each test's app asks the one its test reads.
 */
class TestApp : App() {
    override fun onCreate() {
        applicationInfo.nativeLibraryDir = cacheDir.path
        System.setProperty("nanbai.host", "http://localhost:" + TestSupport.server.port())
        super.onCreate()
    }
}
