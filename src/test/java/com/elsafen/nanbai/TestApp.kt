package com.elsafen.nanbai

/** The app as Robolectric starts it: a device gives the native library folder that Fresco's loader reads. */
class TestApp : App() {
    override fun onCreate() {
        applicationInfo.nativeLibraryDir = cacheDir.path
        super.onCreate()
    }
}
