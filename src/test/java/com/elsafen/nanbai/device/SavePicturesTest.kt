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
    @After
    fun tearDown() = closeAll()

    @Test
    fun savemorepicSavesEachImageIntoGalleryFolderUnlessOneFails() {
        Glide.tearDown()
        val screen = openPage("/home")
        val folder = File(Environment.getExternalStorageDirectory(), "nanbai")
        val picture = "$host/static/start.png"
        fun saved() = folder.listFiles()?.size ?: 0

        send(web(screen), "savemorepic", JSONArray(listOf<Any>(picture, "$host/static/missing.png")))
        assertFalse(TestSupport.waitFor(3000) { saved() > 0 })
        assertNull(ShadowToast.getTextOfLatestToast())

        send(web(screen), "savemorepic", JSONArray(listOf<Any>(picture, picture)))
        assertTrue(TestSupport.waitFor { saved() == 2 })
        assertEquals("已保存图片到相册", ShadowToast.getTextOfLatestToast())
    }
}
