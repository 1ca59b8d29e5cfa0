package com.elsafen.nanbai.ui.activity

import com.gzsll.jsbridge.WVJBWebView

/**
 * 空的closeshade回调
 */
internal class EmptyCloseCallback : WVJBWebView.d_2 {
    override fun a(o: Any?) {

    }
}
