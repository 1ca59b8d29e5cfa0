package com.elsafen.nanbai.ui.activity

import com.orhanobut.logger.Logger
import d.a.l.c_2

internal object ErrorLogger : c_2<Throwable> {
    override fun a(error: Throwable) {
        // Logs the message, then prints the full stack trace.
        Logger.b(error.message)
        error.printStackTrace()
    }
}
