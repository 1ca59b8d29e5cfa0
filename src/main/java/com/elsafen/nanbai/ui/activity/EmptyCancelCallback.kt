/*
 * Response callback that ignores whatever the page replies to cancelpay.
 */
package com.elsafen.nanbai.ui.activity

import com.gzsll.jsbridge.WVJBWebView

/**
 * 空的cancelpay回调
 */
internal class EmptyCancelCallback : WVJBWebView.WVJBResponseCallback {
    override fun callback(o: Any?) {

    }
}
