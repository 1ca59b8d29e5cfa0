/*
 * Handles JPush broadcasts by switching on the intent action: it stores the registration ID, logs
 * messages and notifications, and turns a tapped notification into a WebViewActivity launch. For a
 * tapped notification, the JSON in the EXTRA entry supplies url and style, which are repackaged
 * with isJpush=true as the "data" extra. If that fails, MainActivity opens instead.
 */
package com.elsafen.nanbai.thirdparty

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.alibaba.fastjson.JSONObject
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.Logger
import com.elsafen.nanbai.MainActivity
import com.elsafen.nanbai.ui.activity.WebViewActivity

class MyJPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any exception here is caught and dropped, so a malformed broadcast ends silently.
        // Examples are a null extras bundle or a null string hit by !!.
        try {
            val bundle = intent.extras
            if ("cn.jpush.android.intent.REGISTRATION" == intent.action) {
                // The ID is stored in Hawk under "RegistrationId". If the bundle has no ID, the !!
                // in the log line throws before the put, and the outer catch ends the call.
                val regId = bundle.getString("cn.jpush.android.REGISTRATION_ID")
                Logger.d("$TAG[MyReceiver] 接收Registration Id : ${regId!!}")
                //保存到本地
                Hawk.put("RegistrationId", regId)
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED" == intent.action) {
                Logger.d("$TAG[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE")!!)
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED" == intent.action) {
                Logger.d("$TAG[MyReceiver] 接收到推送下来的通知")
                val notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID")
                Logger.d("$TAG[MyReceiver] 接收到推送下来的通知的ID: $notifactionId")
            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED" == intent.action) {
                Logger.d("$TAG[MyReceiver] 用户点击打开了通知")

                try {
                    val extra = bundle.getString("cn.jpush.android.EXTRA")
                    Logger.d(extra)
                    // Example: {"event_params":{"url":"/a","style":"1"}} yields
                    // {"url":"/a","style":"1","isJpush":true}. If event_params is absent,
                    // getJSONObject returns null, the next getString throws, and control reaches
                    // the fallback below.
                    val jsonExtra = JSONObject.parseObject(extra)
                    val eventParams =jsonExtra.getJSONObject("event_params")
                    val url = eventParams.getString("url")
                    val style = eventParams.getString("style")
                    Logger.d(url)
                    val data = JSONObject()
                    data["url"] = url
                    data["style"] = style
                    data["isJpush"] = true
                    Logger.d(data)
                    var intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra("data", data.toJSONString())
                    // NEW_TASK is needed because a receiver's context is not an Activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    context.startActivity(intent)
                }catch (e:Exception){
                    e.printStackTrace()
                    // Any failure while reading the extra or starting WebViewActivity opens
                    // MainActivity instead, with the same flags.
                    val itt = Intent(context,MainActivity::class.java)
                    itt.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    context.startActivity(itt)
                }

            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK" == intent.action) {
                Logger.d("$TAG[MyReceiver] 用户收到到RICH PUSH CALLBACK: ${bundle.getString("cn.jpush.android.EXTRA")!!}")

            } else if ("cn.jpush.android.intent.CONNECTION" == intent.action) {
                intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false)
            } else {
                Logger.d("$TAG[MyReceiver] Unhandled intent - ${intent.action!!}")
            }
        } catch (e: Exception) {
        }

    }


    companion object {

        private var TAG = "JIGUANG-Example"
    }
}
