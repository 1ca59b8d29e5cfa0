/*
 * Turns each JavaScript bridge call into a new AddCartEvent posted on the default EventBus; the
 * bridge callback is never answered.
 */
package com.elsafen.nanbai.base

import com.gzsll.jsbridge.WVJBWebView
import com.elsafen.nanbai.event.AddCartEvent
import org.greenrobot.eventbus.EventBus

internal class AddCartHandler : WVJBWebView.WVJBHandler {

    override fun request(o: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        EventBus.getDefault().post(AddCartEvent())
    }

    companion object {
        val instance = AddCartHandler()
    }
}
