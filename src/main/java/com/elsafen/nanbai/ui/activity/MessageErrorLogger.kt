/*
 * Logs an RxJava error's message at debug level, without a stack trace.
 */
package com.elsafen.nanbai.ui.activity

import com.orhanobut.logger.Logger
import io.reactivex.functions.Consumer

internal object MessageErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Logger.d(error.message.toString())
    }
}
