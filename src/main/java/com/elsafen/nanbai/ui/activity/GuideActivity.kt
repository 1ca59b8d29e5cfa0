/*
 * Shows a first-run guide of three full-screen images in a ViewPager, with a radio group marking
 * the current page. The three ImageView instances are built once and handed to the adapter, which
 * attaches and detaches them as pages come and go. Reaching the last page reveals an enter button
 * that stores "isFirst" as false in Hawk, opens MainActivity and closes the guide. Pressing back
 * exits the app.
 */
package com.elsafen.nanbai.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v4.view.PagerAdapter
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RadioButton
import com.blankj.utilcode.util.AppUtils
import com.orhanobut.hawk.Hawk
import com.elsafen.nanbai.MainActivity
import com.elsafen.nanbai.R
import kotlinx.android.synthetic.main.activity_guid.*

class GuideActivity : AppCompatActivity() {
    // Filled once in initPages; PageChangeListener reads its size to find the last page.
    private lateinit var arrayList: ArrayList<ImageView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guid)
        setFullscreen(true)
        initPages()
    }

    private fun initPages() {
        val imageView1 = ImageView(this)
        imageView1.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView1.setImageResource(R.mipmap.guid1)

        val imageView2 = ImageView(this)
        imageView2.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView2.setImageResource(R.mipmap.guid2)

        val imageView3 = ImageView(this)
        imageView3.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView3.setImageResource(R.mipmap.guid3)

        arrayList = ArrayList<ImageView>()
        arrayList.add(imageView1)
        arrayList.add(imageView2)
        arrayList.add(imageView3)

        view_pager.adapter = ImagePagerAdapter(arrayList)
        view_pager.addOnPageChangeListener(PageChangeListener())
    }

    private fun setFullscreen(fullscreen: Boolean) {
        val win = window
        val attrs = win.attributes
        if (fullscreen) {
            attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        } else {
            // Clearing ANDs the flags with the inverted bit, so all other window flags are left
            // unchanged.
            attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
        }
        win.attributes = attrs
    }

    // Each page is the pre-built ImageView at its position. instantiateItem adds that view and
    // returns the view itself as the page key, so isViewFromObject compares by identity and
    // destroyItem can remove it directly. Because each view is reused, it has to be removed before
    // the pager instantiates that position again.
    private inner class ImagePagerAdapter(private val arrayList: ArrayList<ImageView>) : PagerAdapter() {

        override fun getCount(): Int {
            return arrayList.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(arrayList[position])
            return arrayList[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

    }

    override fun onBackPressed() {
        // super finishes this activity, then AppUtils.exitApp closes the rest of the app.
        super.onBackPressed()
        AppUtils.exitApp()
    }

    private inner class PageChangeListener : ViewPager.OnPageChangeListener {

        override fun onPageSelected(position: Int) {
            // Requires radioGroup to have a RadioButton child at every page index; otherwise the
            // cast fails.
            val childAt = radioGroup.getChildAt(position)
            val rb = childAt as RadioButton
            rb.isChecked = true

            // With three pages only index 2 shows the button. Its click listener is set again each
            // time the last page is selected, replacing the previous one.
            if (position == arrayList.size - 1) {
                btn_enter.visibility = View.VISIBLE
                btn_enter.setOnClickListener {
                    // The flag is stored before MainActivity starts, and the guide finishes right
                    // after its transition animation is set.
                    Hawk.put("isFirst", false)

                    this@GuideActivity.startActivityForResult(Intent(this@GuideActivity, MainActivity::class.java), -1)
                    this@GuideActivity.overridePendingTransition(R.anim.activity_enter_from_right,
                            R.anim.activity_exit_to_left)

                    this@GuideActivity.finish()
                }
            } else {
                btn_enter.visibility = View.GONE
            }
        }

        override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}

        override fun onPageScrollStateChanged(arg0: Int) {}
    }
}
