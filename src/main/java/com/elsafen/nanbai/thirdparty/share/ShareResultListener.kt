package com.elsafen.nanbai.thirdparty.share

import android.app.Activity
import android.widget.Toast
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import java.util.HashMap

/**
 * Toasts the outcome of a share on the UI thread; the share service may answer on another thread.
 */
class ShareResultListener(private val activity: Activity) : PlatformActionListener {

    override fun onComplete(platform: Platform?, action: Int, res: HashMap<String, Any>?) {
        toast("分享成功")
    }

    override fun onError(platform: Platform?, action: Int, throwable: Throwable?) {
        throwable?.printStackTrace()
        toast("分享失败")
    }

    override fun onCancel(platform: Platform?, action: Int) {
        toast("分享已取消")
    }

    private fun toast(msg: String) {
        activity.runOnUiThread {
            Toast.makeText(activity.applicationContext, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
