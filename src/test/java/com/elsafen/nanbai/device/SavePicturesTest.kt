package com.elsafen.nanbai.device

import android.os.Environment
import com.alibaba.fastjson.JSONArray
import com.bumptech.glide.Glide
import com.elsafen.nanbai.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SavePicturesTest {
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        closeAll()
    }

    @Test
    fun savemorepicSavesEachImageIntoGalleryFolderUnlessOneFailsOrTheFolderCannotBeMade() {
        val crashes = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        Glide.tearDown()
        val screen = openPage("/home")
        val folder = File(Environment.getExternalStorageDirectory(), "nanbai")
        val picture = "$host/static/start.png"
        fun saved() = folder.listFiles()?.size ?: 0

        send(web(screen), "savemorepic", JSONArray(listOf<Any>(picture, "$host/static/missing.png")))
        assertFalse(TestSupport.waitFor(3000) { saved() > 0 })
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(listOf<Throwable>(), crashes)

        send(web(screen), "savemorepic", JSONArray(listOf<Any>(picture, picture)))
        assertTrue(TestSupport.waitFor { saved() == 2 })
        assertEquals("已保存图片到相册", ShadowToast.getTextOfLatestToast())

        folder.deleteRecursively()
        folder.writeText("")
        send(web(screen), "savemorepic", JSONArray(listOf<Any>(picture)))
        assertTrue(toastSays("保存图片失败"))
    }
}
