/*
 * Shows a share poster in a fixed-size window, built from a JSON string passed in the "data"
 * intent extra. onCreate parses the fields, picks a layout by the "type" field, and hands the
 * inflated view to showProductPoster or showGroupPoster. Each of those fills in text, the remote
 * image and the iv_scan bitmap, then sets the window's gravity, offset and size. On either poster,
 * the save button hides the controls, captures the view as a bitmap, writes it to the gallery and
 * finishes. The product poster's send button passes the same JSON on to ShareActivity.
 */
package com.elsafen.nanbai.thirdparty.share

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.ScreenUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.google.zxing.client.android.o
import com.orhanobut.logger.Logger
import com.elsafen.nanbai.R
import com.elsafen.nanbai.utils.FontTagHandler
import com.elsafen.nanbai.utils.ImageSaver
import com.elsafen.nanbai.utils.SpanBuilder
import com.elsafen.nanbai.utils.ViewCapture
import com.elsafen.nanbai.utils.openLinkInBrowser
import com.elsafen.nanbai.utils.toAbsoluteUrl
import kotlinx.android.synthetic.main.activity_share.view.*

class SharePosterActivity : Activity() {
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is required: the getString calls below assume parseObject returned an object,
        // which a missing "data" extra does not give.
        val data = intent.getStringExtra("data")
        val shareData = JSONObject.parseObject(data)
        val title = shareData.getString("title")
        val desc = shareData.getString("desc")
        val icon = shareData.getString("icon")
        val url = shareData.getString("url")
        val from = shareData.getString("type")

        val mktText = shareData.getString("mktText")
        val mktPrice = shareData.getString("mktPrice")
        val price = shareData.getString("price")
        val priceText = shareData.getString("priceText")
        val shopId = shareData.getString("shopId")
        // Only "groupbooking" gets the group layout; "product", a null type and any other value
        // all reach the product poster with the same arguments. icon and url go into non-null
        // parameters, so JSON without them throws at the call.
        when (from) {
            "product" -> {
                val view = layoutInflater.inflate(R.layout.activity_share_product, null)
                setContentView(view)
                // Touches outside the window do not finish the activity, so the poster stays until
                // iv_close, save or back is used.
                setFinishOnTouchOutside(false)
                showProductPoster(view, title, icon, url, priceText, price, mktText, mktPrice, data)
            }
            "groupbooking" -> {
                val view = layoutInflater.inflate(R.layout.activity_share, null)
                setContentView(view)
                setFinishOnTouchOutside(false)
                showGroupPoster(view, title, icon, url, shopId, priceText, price)
            }
            else -> {
                Logger.d("else")
                val view = layoutInflater.inflate(R.layout.activity_share_product, null)
                setContentView(view)
                setFinishOnTouchOutside(false)
                showProductPoster(view, title, icon, url, priceText, price, mktText, mktPrice, data)
            }
        }

    }

    @SuppressLint("SetTextI18n")
    private fun showProductPoster(view: View, title: String?, imgUrl: String, url: String, priceText: String?, price: String?, mktText: String?, mktPrice: String?, data: String) {
        with(view){
            val save = findViewById<Button>(R.id.btn_save)
            val send = findViewById<Button>(R.id.btnSend)
            // The raw JSON is parsed again to reach fields onCreate does not pass in; datap is the
            // same "price" value that onCreate read.
            val dataObj = JSONObject.parseObject(data)
            val psltext = dataObj.getString("psltext")
            val psltextPrice = dataObj.getString("psltextprice")
            val deductiontext = dataObj.getString("deductiontext")
            val deductionprice = dataObj.getString("deductionprice")
            val datap = dataObj.getString("price")
            if (psltext != null) {
                Logger.d("psltext!=null")

                val textSpanBuilder = SpanBuilder.create()

                // Example: psltext "A", psltextPrice "10", deductiontext "B" and deductionprice
                // "2" give "A:¥10" followed by " B¥2". Each string is repeated in size() exactly
                // as it was appended.
                textSpanBuilder.append("$psltext:"+"¥"+psltextPrice,context.resources.getColor(R.color.price))
                        .size("$psltext:"+"¥"+psltextPrice,16)
                        .append(" "+deductiontext+"¥"+deductionprice,context.resources.getColor(R.color.price))
                        .size(" "+deductiontext+"¥"+deductionprice,12)

                        .into(findViewById(R.id.tv_desc))
                var mktTexts = mktText
                // The fallback label applies only in this branch; the else branch below uses
                // mktText as it is.
                if(mktText == null){
                     mktTexts="官网价格"
                }


                SpanBuilder.create().append("$mktTexts：").append("¥"+datap)

                        .into(findViewById(R.id.shop_invite_code))

            } else {

                findViewById<TextView>(R.id.tv_desc).text = "¥"+datap

                findViewById<TextView>(R.id.tv_desc).setTextColor(resources.getColor(R.color.colorRed))
                findViewById<TextView>(R.id.tv_desc).textSize = 16f
                SpanBuilder.create().append("$mktText:").append("¥"+mktPrice).into(findViewById(R.id.shop_invite_code))

            }


            findViewById<TextView>(R.id.tv_title).text = title
            // iv_scan shows the bitmap that o.a returns for the raw url at 200 by 200 with the
            // login logo, while the long press opens toAbsoluteUrl(url).
            findViewById<ImageView>(R.id.iv_scan).setImageBitmap(o.a(url, 200, 200, BitmapFactory.decodeResource(resources, R.mipmap.ic_login_logo)))
            findViewById<SimpleDraweeView>(R.id.iv_save_icon_round).setImageURI(toAbsoluteUrl(imgUrl))

            findViewById<ImageView>(R.id.iv_scan).setOnLongClickListener {
                openLinkInBrowser(this@SharePosterActivity, toAbsoluteUrl(url))
                // Returning false leaves the long click unconsumed.
                false
            }
            findViewById<ImageView>(R.id.iv_close).setOnClickListener { finish() }
            save.setOnClickListener {
                // Close, save and send are hidden before the capture so that they do not appear in
                // the saved image. finish() runs straight after the save call.
                findViewById<ImageView>(R.id.iv_close).visibility = View.GONE

                save.visibility = View.GONE
                send.visibility = View.GONE
                // Inside with(view), this is the poster view, so only the poster is captured.
                val bitmap = ViewCapture.capture(this) // 获取当前视图Bitmap
                ImageSaver.saveBitmapToGallery(this@SharePosterActivity, bitmap) //保存图片
                finish()
            }
            send.setOnClickListener {
                val intent = Intent(context, ShareActivity::class.java)
                Logger.d(data)
                intent.putExtra("data", data)
                // Request code 223; the JSON string is forwarded unchanged.
                startActivityForResult(intent, 223)
                overridePendingTransition(R.anim.activity_enter_from_down, R.anim.activity_exit_to_up)
            }

            // Width and height are ScreenUtils.getScreenWidth() and ScreenUtils.getScreenHeight() minus fixed margins; for example, if ScreenUtils.getScreenWidth()
            // returns 1080, the width is 928. The group poster uses smaller margins (30 and 300)
            // and a y offset of 40.
            val window = window
            // window here resolves to the Activity's window, so this positions the whole activity
            // window below the top edge.
            window.setGravity(Gravity.TOP)
            val lp = window.attributes
            lp.x = 0 // 新位置X坐标

            lp.y = 167 // 新位置Y坐标

            lp.width = (ScreenUtils.getScreenWidth() - 152) // 宽度

            lp.height = (ScreenUtils.getScreenHeight() - 398) // 高度

            window.attributes = lp

        }



    }

    // The window is sized first, then the layout is filled through synthetic view accessors. With
    // a shopId, tv_desc shows the ID and the scan hint uses the shop text. Without one, tv_desc
    // shows priceText and the price through Html.fromHtml, and FontTagHandler renders the custom
    // myfont tag. This layout has no send button, so saving hides only close and save.
    @SuppressLint("SetTextI18n")
    private fun showGroupPoster(view: View, title: String?, imgUrl: String, url: String, shopId: String?, priceText: String?, price: String?) {
        val window = window
        window.setGravity(Gravity.TOP)
        val lp = window.attributes
        lp.x = 0 // 新位置X坐标

        lp.y = 40 // 新位置Y坐标

        // Example: a screen width of 1080 gives 1050, which is wider than the product poster's
        // 928.
        lp.width = (ScreenUtils.getScreenWidth() - 30) // 宽度

        lp.height = (ScreenUtils.getScreenHeight() - 300) // 高度

        window.attributes = lp
        view.iv_close.setOnClickListener { finish() }
        view.iv_scan.setImageBitmap(o.a(url, 200, 200, BitmapFactory.decodeResource(resources, R.mipmap.ic_login_logo)))
        view.iv_scan.setOnLongClickListener {
            openLinkInBrowser(this@SharePosterActivity, toAbsoluteUrl(url))
            false
        }
        view.btn_save.setOnClickListener {
            view.iv_close.visibility = View.GONE
            view.btn_save.visibility = View.GONE
            val bitmap = ViewCapture.capture(view) // 获取当前视图Bitmap

            ImageSaver.saveBitmapToGallery(this@SharePosterActivity, bitmap) //保存图片
            finish()
        }
        view.tv_title.text = title
        view.iv_save_icon_round.setImageURI(toAbsoluteUrl(imgUrl))
        if(shopId != null){
            view.tvScanTitle.text= "长按图片识别店铺二维码"
            view.tv_desc.text = "店铺ID："+shopId
        }else{
            // Example: priceText "X" and price "9" produce the markup X:<myfont color='red'
            // size='42px'>¥9</myfont>.
            val fontSpanned = Html.fromHtml("$priceText:<myfont color='red' size='42px'>¥$price</myfont>", null, FontTagHandler("myfont"))
            view.tv_desc.text = fontSpanned
            view.tvScanTitle.text= "长按识别二维码参团"

        }

    }
}
