/*
 * Answers the web bridge request "getPushRegistrationId" with the ID stored in Hawk under
 * "RegistrationId". A missing or empty value yields no reply at all. A stored ID requires a
 * non-null callback.
 */
package com.elsafen.nanbai.ui.account

import android.text.TextUtils
import com.gzsll.jsbridge.WVJBWebView
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.Logger

object  PushIdHandler : WVJBWebView.WVJBHandler {

    override  fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback?) {
        Logger.d("回掉Jpushid=RegistrationId=")
        val RegistrationId=Hawk.get<String>("RegistrationId",null)
        Logger.d("回掉Jpushid=RegistrationId="+RegistrationId)
        if(!TextUtils.isEmpty(RegistrationId)){
            Logger.d(RegistrationId as Any?)
            callback!!.callback(RegistrationId)
        }
    }





}
