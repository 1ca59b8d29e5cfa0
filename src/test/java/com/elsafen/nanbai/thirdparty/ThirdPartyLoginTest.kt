package com.elsafen.nanbai.thirdparty

import android.view.View
import cn.sharesdk.framework.ShareSDK
import com.elsafen.nanbai.*
import com.elsafen.nanbai.ui.activity.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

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
    }
}
