package com.elsafen.nanbai.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import com.elsafen.nanbai.thirdparty.PayHelper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Started by WeChat with the pay answer; broadcasts its errCode locally under PAY_ACTION
 * (0 paid, -2 cancelled) and closes.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        const val PAY_ACTION = "com.elsafen.nanbai.WX_PAY_RESULT"
    }

    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, PayHelper.appId)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        // An intent that is not a WeChat answer would leave an empty screen open.
        if (api?.handleIntent(intent, this) != true) {
            finish()
        }
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp) {
        val result = Intent(PAY_ACTION)
        result.putExtra("errCode", resp.errCode)
        LocalBroadcastManager.getInstance(this).sendBroadcast(result)
        finish()
    }
}
