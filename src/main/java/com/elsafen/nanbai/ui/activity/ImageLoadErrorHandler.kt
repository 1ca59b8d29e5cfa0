/*
 * Error consumer for the first captcha image load, which logs only the throwable's message and
 * changes no view.
 */
package com.elsafen.nanbai.ui.activity

import com.orhanobut.logger.Logger

import io.reactivex.functions.Consumer

internal object ImageLoadErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Logger.e(e.message.toString())
    }
}
