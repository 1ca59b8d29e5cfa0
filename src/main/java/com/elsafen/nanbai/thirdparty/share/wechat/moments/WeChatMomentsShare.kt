/*
 * Sends a web page share to WeChat moments through ShareSDK in the same way as WeChatFriendShare,
 * and ShareResultListener toasts the outcome.
 */
package com.elsafen.nanbai.thirdparty.share.wechat.moments

import android.app.Activity
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.moments.WechatMoments
import com.elsafen.nanbai.thirdparty.share.ShareResultListener

class WeChatMomentsShare {

    /**
     * Shares a web page to WeChat moments with its title, description and image.
     */
    fun share(activity: Activity, desc: String?, title: String?, imageUrl: String?, url: String?) {
        // As in WeChatFriendShare, desc comes before title in the parameters, which is the reverse
        // of QQShare.share.
        val params = Platform.ShareParams()
        params.setTitle(title)
        params.setText(desc)
        params.setImageUrl(imageUrl)
        params.setUrl(url)
        params.setShareType(Platform.SHARE_WEBPAGE)
        // WechatMoments.NAME selects the moments platform, and the listener is set before share()
        // so that its callbacks reach it.
        val platform = ShareSDK.getPlatform(WechatMoments.NAME)
        platform.setPlatformActionListener(ShareResultListener(activity))
        platform.share(params)
    }
}
