package com.elsafen.nanbai.ui.activity

import com.gzsll.jsbridge.WVJBWebView

/**
 * 空的cancelpay回调
 */
internal class EmptyCancelCallback : WVJBWebView.d_2 {
    override fun a(o: Any?) {

    }
}
