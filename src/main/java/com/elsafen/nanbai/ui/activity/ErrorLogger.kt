/*
 * Logs an RxJava error's message at error level, then prints its stack trace.
 */
package com.elsafen.nanbai.ui.activity

import com.orhanobut.logger.Logger
import io.reactivex.functions.Consumer

internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Logger.e(error.message.toString())
        error.printStackTrace()
    }
}
