/*
 * Shows a grid of six share targets for content described by the JSON string in the "data" extra.
 * A click goes to the matching share helper, to the clipboard, or to SharePosterActivity. onCreate
 * parses the fields once and the click listener captures them, so every target gets the same
 * title, desc, icon and url. Grid positions come from the order of the list that loadShareItems
 * builds, and they must match the when branches. Every exit, whether by item, close button or
 * back, uses the same slide-down transition.
 */
package com.elsafen.nanbai.thirdparty.share

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.AdapterView
import android.widget.SimpleAdapter

import com.alibaba.fastjson.JSONObject
import com.orhanobut.logger.Logger
import com.elsafen.nanbai.R
import com.elsafen.nanbai.thirdparty.share.qq.QQShare
import com.elsafen.nanbai.thirdparty.share.wechat.friend.WeChatFriendShare
import com.elsafen.nanbai.thirdparty.share.wechat.moments.WeChatMomentsShare
import com.elsafen.nanbai.thirdparty.share.weibo.WeiboShare
import com.elsafen.nanbai.utils.copyToClipboard
import com.elsafen.nanbai.utils.toAbsoluteImageUrl
import com.elsafen.nanbai.utils.toAbsoluteUrl
import kotlinx.android.synthetic.main.activity_share_ui.*

class ShareActivity : AppCompatActivity() {

    // Holds one map per target, with keys "img" and "text". It stays null until loadShareItems
    // runs, so that call must come before the adapter is created.
    private var shareItems: ArrayList<Map<String, Any?>>? = null
    private var shareAdapter: SimpleAdapter? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_ui)

        // If the extra is absent or not valid JSON, the exception is logged below and neither the
        // grid nor the close button gets wired.
        try {
            val dataString = intent.getStringExtra("data")
            val dataObj = JSONObject.parseObject(intent.getStringExtra("data"))
            val title = dataObj.getString("title")
            val desc = dataObj.getString("desc")
            val imgUrl = dataObj.getString("icon")
            val url = dataObj.getString("url")
            val type = dataObj.getString("type")
            val price = dataObj.getString("price")
            val priceText = dataObj.getString("priceText")
            val mktPriceText = dataObj.getString("mktText")
            val mktPrice = dataObj.getString("mktPrice")
            val shopId = dataObj.getString("shopId")

            this.loadShareItems()
            val from = arrayOf("img", "text")
            //一个int[],跟form一一对应，表示要视图中显示img,text数据的id
            val to = intArrayOf(R.id.img, R.id.text)
            //数据源 的数据要与form对应
            shareAdapter = SimpleAdapter(this, shareItems, R.layout.gridview_item, from, to)

            // A transparent selector removes the highlight on tapped cells.
            gridView.selector = ColorDrawable(0)
            gridView.adapter = shareAdapter

            gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                    // Positions follow loadShareItems: 0 Moments, 1 WeChat friend, 2 Weibo, 3 QQ,
                    // 4 copy link, 5 poster. Argument order differs by helper: WeChat takes desc
                    // before title, QQ takes title before desc, and Weibo gets no title.
                    when (position) {
                        0 -> {
                            WeChatMomentsShare().share(this@ShareActivity, desc, title, toAbsoluteImageUrl(imgUrl), toAbsoluteUrl(url))
                        }
                        1 -> {
                            WeChatFriendShare().share(this@ShareActivity, desc, title, toAbsoluteImageUrl(imgUrl), toAbsoluteUrl(url))
                        }
                        2 -> {
                            WeiboShare().share(this@ShareActivity, desc, toAbsoluteImageUrl(imgUrl), toAbsoluteUrl(url))
                        }
                        3 -> {
                            QQShare().share(this@ShareActivity, title, desc, toAbsoluteImageUrl(imgUrl), toAbsoluteUrl(url))
                        }
                        4 -> {
                            copyToClipboard(this@ShareActivity, toAbsoluteUrl(url))
                        }
                        5 -> {
                            Logger.d("123123=")
                            // The poster screen gets the same raw JSON string this activity
                            // received.
                            val intent = Intent(this@ShareActivity, SharePosterActivity::class.java)
                            intent.putExtra("data", dataString.toString())
                            startActivity(intent)
                        }
                    }

                    // The activity closes after any tapped item, even a position with no matching
                    // branch.
                    this@ShareActivity.finish()
                    this@ShareActivity.overridePendingTransition(R.anim.activity_enter_from_up,
                            R.anim.activity_exit_to_down)
                }

            }

            iv_close.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    this@ShareActivity.finish()
                    this@ShareActivity.overridePendingTransition(R.anim.activity_enter_from_up,
                            R.anim.activity_exit_to_down)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e(e.message!!)
        }
    }

    // Back plays the same exit animation as the close button and item clicks.
    override fun onBackPressed() {
        super.onBackPressed()
        this@ShareActivity.overridePendingTransition(R.anim.activity_enter_from_up,
                R.anim.activity_exit_to_down)
    }

    // Icons and labels are paired by index, and the loop length comes from the icon list. Both
    // lists must keep the same order, and a shorter label array would throw inside the loop.
    private fun loadShareItems() {
        val shareImageData = listOf(
                R.mipmap.share_wx_moment,
                R.mipmap.share_wx,
                R.mipmap.share_sina,
                R.mipmap.share_qq,
                R.mipmap.ic_link,
                R.mipmap.ic_card)

        val shareStringData = arrayOf(
                "微信朋友圈",
                "微信好友",
                "新浪微博",
                "QQ好友",
                "网址链接",
                "二维码海报"
        )

        shareItems = ArrayList<Map<String, Any?>>()
        val shareSize = shareImageData.size
        for (i in 0 until shareSize) {
            val item = HashMap<String, Any?>()
            item["img"] = shareImageData[i]
            item["text"] = shareStringData[i]
            shareItems!!.add(item)
        }
    }
}
