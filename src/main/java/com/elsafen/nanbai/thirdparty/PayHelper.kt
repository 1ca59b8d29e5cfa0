package com.elsafen.nanbai.thirdparty

import android.content.Context
import com.alibaba.fastjson.JSONObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object PayHelper {

    /**
     * App id of the last pay request; WXPayEntryActivity registers with it to read WeChat's answer.
     */
    var appId: String? = null

    /**
     * Sends a WeChat pay request built from the page's order JSON, for example
     * {"appid","partnerid","prepayid","package","noncestr","timestamp","sign"}.
     * The answer arrives in WXPayEntryActivity, which broadcasts it under PAY_ACTION.
     */
    fun wxPay(context: Context, data: Any?) {
        val json = JSONObject.parseObject(data.toString()) ?: return
        val req = PayReq()
        req.appId = json.getString("appid")
        req.partnerId = json.getString("partnerid")
        req.prepayId = json.getString("prepayid")
        req.packageValue = json.getString("package")
        req.nonceStr = json.getString("noncestr")
        req.timeStamp = json.getString("timestamp")
        req.sign = json.getString("sign")
        appId = req.appId
        val api = WXAPIFactory.createWXAPI(context, req.appId)
        api.registerApp(req.appId)
        api.sendReq(req)
    }
}
