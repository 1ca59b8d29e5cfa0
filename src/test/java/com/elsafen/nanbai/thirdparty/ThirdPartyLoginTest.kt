package com.elsafen.nanbai.thirdparty

import android.view.View
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ
import com.elsafen.nanbai.*
import com.elsafen.nanbai.ui.activity.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ThirdPartyLoginTest {
    @After
    fun tearDown() {
        ShareSDK.clearTestAnswer()
        closeAll()
    }

    @Test
    fun weiboWechatQqToastTheSignInAnswer() {
        val activity = start(LoginActivity::class.java).get()
        val buttons = listOf(R.id.imageSina, R.id.imageWechat, R.id.imageQQ)
        for (id in buttons) {
            activity.findViewById<View>(id)!!.performClick()
            assertEquals("Authorize Failure", ShadowToast.getTextOfLatestToast())
        }
        ShareSDK.setTestAnswerComplete(hashMapOf<String, Any>("openid" to "o1"))
        for (id in buttons) {
            activity.findViewById<View>(id)!!.performClick()
            assertEquals("Authorize Complete.", ShadowToast.getTextOfLatestToast())
        }
        // a cancel the service reports from its own thread
        thread { activity.AuthListener().onCancel(ShareSDK.getPlatform(QQ.NAME), Platform.ACTION_AUTHORIZING) }.join()
        assertTrue(toastSays("Cancel Authorize"))
    }
}
