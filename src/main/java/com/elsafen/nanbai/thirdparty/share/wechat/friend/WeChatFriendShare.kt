/*
 * Sends a web page share to WeChat friends through ShareSDK, and ShareResultListener toasts the
 * outcome on the activity's UI thread.
 */
package com.elsafen.nanbai.thirdparty.share.wechat.friend

import android.app.Activity
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import com.elsafen.nanbai.thirdparty.share.ShareResultListener

class WeChatFriendShare {

    /**
     * Shares a web page to WeChat friends with its title, description and image.
     */
    fun share(activity: Activity, desc: String?, title: String?, imageUrl: String?, url: String?) {
        // The desc parameter comes before title here, which is the reverse of QQShare.share, so
        // callers must pass them in this order.
        val params = Platform.ShareParams()
        params.setTitle(title)
        params.setText(desc)
        params.setImageUrl(imageUrl)
        params.setUrl(url)
        params.setShareType(Platform.SHARE_WEBPAGE)
        // The listener is set before share() so that the result callbacks reach it.
        val platform = ShareSDK.getPlatform(Wechat.NAME)
        platform.setPlatformActionListener(ShareResultListener(activity))
        platform.share(params)
    }
}
