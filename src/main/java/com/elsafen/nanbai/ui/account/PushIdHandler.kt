package com.elsafen.nanbai.ui.account

import android.text.TextUtils
import com.gzsll.jsbridge.WVJBWebView
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.f

object  PushIdHandler : WVJBWebView.c_2 {

    override  fun a(data: Any?, callback: WVJBWebView.d_2?) {
        f.a("回掉Jpushid=RegistrationId=")
        val RegistrationId=Hawk.get<String>("RegistrationId",null)
        f.a("回掉Jpushid=RegistrationId="+RegistrationId)
        // The id is read from Hawk on every call; if it is null or empty, the callback is never
        // invoked.
        if(!TextUtils.isEmpty(RegistrationId)){
            f.a(RegistrationId as Any?)
            callback!!.a(RegistrationId)
        }
    }





}
