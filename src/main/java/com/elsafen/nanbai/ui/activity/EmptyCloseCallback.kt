/*
 * Response callback that discards the page's reply to the closeshade call.
 */
package com.elsafen.nanbai.ui.activity

import com.gzsll.jsbridge.WVJBWebView

/**
 * 空的closeshade回调
 */
internal class EmptyCloseCallback : WVJBWebView.WVJBResponseCallback {
    override fun callback(o: Any?) {

    }
}
