package com.elsafen.nanbai.thirdparty.share.qq

import android.app.Activity
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ
import com.elsafen.nanbai.thirdparty.share.ShareResultListener

class QQShare {

    /**
     * Shares a web page to QQ: the title links to url, the description is the text.
     */
    fun share(activity: Activity, title: String?, desc: String?, imageUrl: String?, url: String?) {
        val params = Platform.ShareParams()
        params.setTitle(title)
        params.setTitleUrl(url)
        params.setText(desc)
        params.setImageUrl(imageUrl)
        params.setUrl(url)
        params.setShareType(Platform.SHARE_WEBPAGE)
        val platform = ShareSDK.getPlatform(QQ.NAME)
        platform.setPlatformActionListener(ShareResultListener(activity))
        platform.share(params)
    }
}
