package com.elsafen.nanbai.thirdparty.share.weibo

import android.app.Activity
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.sina.weibo.SinaWeibo
import com.elsafen.nanbai.thirdparty.share.ShareResultListener

class WeiboShare {

    /**
     * Shares a web page to Weibo; Weibo takes no title, so the description is the text.
     */
    fun share(activity: Activity, desc: String?, imageUrl: String?, url: String?) {
        val params = Platform.ShareParams()
        params.setText(desc)
        params.setImageUrl(imageUrl)
        params.setUrl(url)
        params.setShareType(Platform.SHARE_WEBPAGE)
        val platform = ShareSDK.getPlatform(SinaWeibo.NAME)
        platform.setPlatformActionListener(ShareResultListener(activity))
        platform.share(params)
    }
}
