/*
 * Answers every JavaScript bridge call with true and ignores its payload; all registrations share
 * one instance.
 */
package com.elsafen.nanbai.base

import com.gzsll.jsbridge.WVJBWebView

internal class HideBackHandler : WVJBWebView.WVJBHandler {


    override fun request(o: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        callback.callback(true)
    }

    companion object {
        val instance = HideBackHandler()
    }
}
