package com.elsafen.nanbai.thirdparty

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.GridView
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.sina.weibo.SinaWeibo
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.wechat.friends.Wechat
import cn.sharesdk.wechat.moments.WechatMoments
import com.alibaba.fastjson.JSONObject
import com.elsafen.nanbai.*
import com.elsafen.nanbai.thirdparty.share.ShareActivity
import com.elsafen.nanbai.thirdparty.share.SharePosterActivity
import com.elsafen.nanbai.ui.activity.WebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val data = """{"title":"苹果","desc":"新鲜","icon":"/img/a.png","url":"/goods/1","type":"product"}"""
    private lateinit var page: WebViewActivity

    @Before
    fun setUp() {
        page = openPage("/goods/1", relative = true)
    }

    @After
    fun tearDown() {
        ShareSDK.clearTestAnswer()
        closeAll()
    }

    /** The page's "share" opens the sheet with its data. */
    private fun sheet(): ShareActivity {
        send(web(page), "share", JSONObject.parseObject(data))
        val next = shadowOf(page).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, next.component!!.className)
        return start(ShareActivity::class.java, next).get()
    }

    private fun choose(position: Int) = sheet().also {
        it.findViewById<GridView>(R.id.gridView)!!.performItemClick(null, position, position.toLong())
        assertTrue(it.isFinishing)
    }

    @Test
    fun sixTargetsInOrderAndServicesGetAbsoluteImageAndLink() {
        val grid = sheet().findViewById<GridView>(R.id.gridView)!!
        assertEquals(listOf("微信朋友圈", "微信好友", "新浪微博", "QQ好友", "网址链接", "二维码海报"),
                (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as Map<*, *>)["text"] })
        listOf(WechatMoments.NAME, Wechat.NAME, SinaWeibo.NAME, QQ.NAME).forEachIndexed { i, name ->
            choose(i)
            val shared = Platform.getLastShared()
            assertEquals(name, Platform.getLastSharedPlatform().name)
            assertEquals(if (name == SinaWeibo.NAME) null else "苹果", shared.title)
            assertEquals("新鲜", shared.text)
            assertEquals("$host/img/a.png", shared.imageUrl)
            assertEquals("$host/goods/1", shared.url)
            // The share-service stand-in answers "not available".
            assertEquals("分享失败", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun linkCopiesAbsoluteUrlAndPosterOpensPoster() {
        val link = choose(4)
        val clip = (link.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("$host/goods/1", clip.getItemAt(0).text.toString())
        assertEquals("已复制内容到剪切板", ShadowToast.getTextOfLatestToast())

        val poster = shadowOf(choose(5)).nextStartedActivity
        assertEquals(SharePosterActivity::class.java.name, poster.component!!.className)
        assertEquals(JSONObject.parseObject(data), JSONObject.parseObject(poster.getStringExtra("data")))
    }

    @Test
    fun closeAndBackCloseTheSheetAlsoWithBadData() {
        val closed = sheet()
        closed.findViewById<View>(R.id.iv_close)!!.performClick()
        assertTrue(closed.isFinishing)
        val back = sheet()
        back.onBackPressed()
        assertTrue(back.isFinishing)

        val bad = start(ShareActivity::class.java, Intent().putExtra("data", "oops")).get()
        assertNull(bad.findViewById<GridView>(R.id.gridView)!!.adapter)
        bad.onBackPressed()
        assertTrue(bad.isFinishing)
    }
}
