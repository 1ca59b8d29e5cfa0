/*
 * Shows a login screen with two swipeable login fragments and buttons for social sign-in through
 * ShareSDK. onCreate fills the fragments list that the inner pager adapter reads, binds the tab
 * strip to the pager and registers with EventBus, so a LoginSuccessEvent closes the activity with
 * ACTIVITY_RESULT_CODE. Both the toolbar arrow and the system back key go through handleBack,
 * which uses intent extras to pick how to leave. Social buttons pass a platform to
 * authorizePlatform, whose listener reports each outcome as a toast on the UI thread.
 */
package com.elsafen.nanbai.ui.activity

import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.sina.weibo.SinaWeibo
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.wechat.friends.Wechat
import com.blankj.utilcode.util.KeyboardUtils
import com.jaeger.library.StatusBarUtil
import com.mob.MobSDK
import com.orhanobut.logger.Logger
import com.elsafen.nanbai.MainActivity
import com.elsafen.nanbai.R
import com.elsafen.nanbai.event.LoginSuccessEvent
import com.elsafen.nanbai.ui.account.PasswordLoginFragment
import com.elsafen.nanbai.ui.account.VerificationLoginFragment
import com.elsafen.nanbai.utils.finishActivity
import com.elsafen.nanbai.utils.finishActivityWithResult
import com.elsafen.nanbai.utils.postAppEvents
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList
import java.util.HashMap

class LoginActivity : AppCompatActivity() {

    companion object {
        const val ACTIVITY_FROMMINE_REQUEST_CODE = 100
        const val ACTIVITY_REQUEST_CODE = 101
        const val ACTIVITY_ACROSS_REQUEST_CODE = 103
        /**
         * Equals 202; returned once a LoginSuccessEvent arrives.
         */
        const val ACTIVITY_RESULT_CODE = 0xca
        const val ACTIVITY_ACROSS_RESULT_CODE = 104
    }

    private lateinit var pagerAdapter: FragmentAdapter
    private val fragments = ArrayList<Fragment>()
    /**
     * Paired with fragments by index: the adapter reads both by position, so a fragment added
     * without a matching title makes getPageTitle throw ArrayIndexOutOfBoundsException.
     */
    private val titles = arrayOf("密码密码登录",  "手机验证码登录")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        StatusBarUtil.a(this)
        // Paired with the unregister in onDestroy; without this registration onLoginRegisterEvent
        // is never called.
        EventBus.getDefault().register(this)

        // Insertion order fixes the tabs: position 0 is the password fragment and position 1 the
        // verification fragment, matching titles[0] and titles[1].
        fragments.add(PasswordLoginFragment.newInstance())
        fragments.add(VerificationLoginFragment.newInstance())
        pagerAdapter = FragmentAdapter(supportFragmentManager)
        viewPager.adapter = pagerAdapter
        // Bound only after the pager has its adapter, so the tab strip can read the page count and
        // titles.
        slidingTab.setViewPager(viewPager)

        imageSina.setOnClickListener {
            val toast = Toast.makeText(this, "新浪登录", Toast.LENGTH_SHORT)
            toast.show()
         authorizePlatform(ShareSDK.getPlatform(SinaWeibo.NAME))
        }
        imageWechat.setOnClickListener {
            val toast = Toast.makeText(this, "微信登录", Toast.LENGTH_SHORT)
            toast.show()
         authorizePlatform(ShareSDK.getPlatform(Wechat.NAME))
        }
        imageQQ.setOnClickListener {
            val toast = Toast.makeText(this, "QQ登录", Toast.LENGTH_SHORT)
            toast.show()
            val platform = ShareSDK.getPlatform(QQ.NAME)
           authorizePlatform(platform)

        }
        toolbar_back.setOnClickListener {
            handleBack()
        }

    }

    override fun onPause() {
        // Closes the soft keyboard each time the activity leaves the foreground, whichever way it
        // leaves.
        KeyboardUtils.hideSoftInput(this)
        super.onPause()
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread whatever thread posted it, so
     * finishing the activity here is allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginRegisterEvent(event: LoginSuccessEvent){
        postAppEvents()
        finishActivityWithResult(this, ACTIVITY_RESULT_CODE)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * isMine is checked first, so if both extras are true only the isMine branch runs and no
     * result is set. That branch also resets the bottom navigation of the static MainActivity
     * instance to MainActivity.currentTab. The across branch returns 104, and the last branch
     * finishes without setting a result.
     */
    private fun handleBack(){
        var isMine = intent.getBooleanExtra("isMine",false)
        val across = intent.getBooleanExtra("across",false)
        Logger.d("123="+isMine)
        if (isMine){
            Logger.d("123123")
            finishActivity(this)
            val view = MainActivity.mainActivity.findViewById<BottomNavigationView>(R.id.navigation)
            view.selectedItemId = MainActivity.currentTab
        }else if(across){
            Logger.d("返回")
            setResult(ACTIVITY_ACROSS_RESULT_CODE)
            finishActivity(this)
        }else {
            finishActivity(this)
        }
    }

    override fun onBackPressed() {
        // handleBack runs before the default back handling.
        handleBack()
        super.onBackPressed()
    }


    // An already valid authorization is removed; otherwise SSO authorization is started.
    private fun authorizePlatform(platform: Platform?) {
        if (platform != null) {
            // A new listener replaces the earlier one on every call, so only the latest attempt
            // reports its outcome.
            var listener = AuthListener()
            platform.platformActionListener = listener
            // A tap on an already authorized platform only signs it out; a second tap is needed to
            // start authorization.
            if (platform.isAuthValid) {
                platform.removeAccount(true)
            }else{
                platform.SSOSetting(true)
                platform.authorize()
            }
        }
    }

    /**
     * Every callback wraps its toast in runOnUiThread, so it does not matter which thread ShareSDK
     * uses to call it.
     */
    inner class AuthListener: PlatformActionListener {
        override fun onComplete(platform: Platform, action: Int, map: HashMap<String, Any>?) {
            runOnUiThread {
                Toast.makeText(MobSDK.getContext(),"Authorize Complete.",Toast.LENGTH_SHORT).show();
                val platName = platform.name
                // Only a platform named "ShortMessage" gets extra handling: its non-null result
                // map is logged and shown. Other platforms get only the completion toast.
                when (platName) {
                    "ShortMessage" -> {
                        if (map != null) {
                            Logger.d(map.toString())
                            Toast.makeText(MobSDK.getContext(),"ShoreMessage Login Info:" + map.toString(),Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

        override fun onError(platform: Platform, action: Int, throwable: Throwable) {
            // The stack trace is printed on the calling thread, before the toast is posted to the
            // UI thread.
            throwable.printStackTrace()
            runOnUiThread {

                Toast.makeText(MobSDK.getContext(),"Authorize Failure",Toast.LENGTH_SHORT).show()
            }
        }

        override fun onCancel(platform: Platform, action: Int) {
            runOnUiThread {
                Toast.makeText(MobSDK.getContext(),"Cancel Authorize",Toast.LENGTH_SHORT).show()
            }

        }
    }

    /**
     * getItem and getCount read the activity's fragments list, so the adapter must be built after
     * that list is filled, as onCreate does.
     */
    private inner class FragmentAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int) =fragments[position]

        override fun getPageTitle(position: Int): CharSequence? = titles[position]


        override fun getCount(): Int {
            return fragments.size
        }
    }
}
