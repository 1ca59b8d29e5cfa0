package com.elsafen.nanbai.thirdparty

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elsafen.nanbai.*
import com.elsafen.nanbai.thirdparty.share.ShareActivity
import com.elsafen.nanbai.thirdparty.share.SharePosterActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PosterTest {
    private lateinit var url: String

    @Before
    fun setUp() {
        TestSupport.server
        url = "$host/goods/1"
    }

    @After
    fun tearDown() = closeAll()

    /** The poster as the sheet's "poster" choice opens it. */
    private fun poster(fields: String) = start(SharePosterActivity::class.java, Intent(app, SharePosterActivity::class.java)
            .putExtra("data", """{"title":"苹果","icon":"/img/a.png","url":"$url",$fields}""")).get()

    private fun text(poster: SharePosterActivity, id: Int) = poster.findViewById<TextView>(id)!!.text

    private fun qrText(poster: SharePosterActivity): String {
        val bitmap = (poster.findViewById<ImageView>(R.id.iv_scan)!!.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(
                RGBLuminanceSource(bitmap.width, bitmap.height, pixels))), mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    @Test
    fun productPosterShowsPricesAndQrCodeAndLongPressOpensLink() {
        val p = poster(""""type":"product","price":"59","psltext":"会员价","psltextprice":"49","deductiontext":"抵扣","deductionprice":"10"""")
        val desc = text(p, R.id.tv_desc) as Spanned
        assertEquals("会员价:¥49 抵扣¥10", desc.toString())
        assertEquals(16, desc.getSpans(0, 1, AbsoluteSizeSpan::class.java).single().size)
        assertEquals(12, desc.getSpans(desc.length - 1, desc.length, AbsoluteSizeSpan::class.java).single().size)
        assertEquals("官网价格：¥59", text(p, R.id.shop_invite_code).toString())
        assertEquals(url, qrText(p))

        p.findViewById<View>(R.id.iv_scan)!!.performLongClick()
        val open = shadowOf(p).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(url, open.dataString)

        // Any other type gets the product layout; without psltext only the price, in red.
        val other = poster(""""type":"other","price":"59","mktText":"市场价","mktPrice":"69"""")
        assertEquals("¥59", text(other, R.id.tv_desc).toString())
        assertEquals(other.getColor(R.color.colorRed), other.findViewById<TextView>(R.id.tv_desc)!!.currentTextColor)
        assertEquals("市场价:¥69", text(other, R.id.shop_invite_code).toString())
    }

    @Test
    fun saveCapturesPosterIntoGalleryAndSendReopensSheet() {
        val p = poster(""""type":"product","price":"59"""")
        p.findViewById<View>(R.id.btn_save)!!.performClick()
        val saved = File(Environment.getExternalStorageDirectory(), "HuaBo").listFiles()!!.single()
        assertTrue(saved.name.endsWith(".jpg") && saved.length() > 0)
        assertEquals("已保存图片到相册", ShadowToast.getTextOfLatestToast())
        assertTrue(p.isFinishing)

        val s = poster(""""type":"product","price":"59"""")
        s.findViewById<View>(R.id.btnSend)!!.performClick()
        val sheet = shadowOf(s).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, sheet.component!!.className)
        assertEquals(s.intent.getStringExtra("data"), sheet.getStringExtra("data"))
    }

    @Test
    fun groupPosterShowsFontTaggedPriceOrShop() {
        val g = poster(""""type":"groupbooking","price":"59","priceText":"拼团价"""")
        val desc = text(g, R.id.tv_desc) as Spanned
        assertEquals("拼团价:¥59", desc.toString())
        val start = desc.indexOf("¥")
        assertEquals(Color.RED, desc.getSpans(start, desc.length, ForegroundColorSpan::class.java).single().foregroundColor)
        assertEquals(42, desc.getSpans(start, desc.length, AbsoluteSizeSpan::class.java).single().size)
        assertEquals("长按识别二维码参团", text(g, R.id.tvScanTitle).toString())
        assertEquals(url, qrText(g))
        assertNull(g.findViewById<View>(R.id.btnSend))

        val shop = poster(""""type":"groupbooking","shopId":"88"""")
        assertEquals("店铺ID：88", text(shop, R.id.tv_desc).toString())
        assertEquals("长按图片识别店铺二维码", text(shop, R.id.tvScanTitle).toString())
    }
}
