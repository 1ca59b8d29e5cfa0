package com.elsafen.nanbai.ui.activity

import com.orhanobut.logger.Logger
import d.a.l.c_2

internal object MessageErrorLogger : c_2<Throwable> {
    override fun a(error: Throwable) {
        // The double-bang throws if the error has no message.
        Logger.d(error.message!!)
    }
}
