/*
 * Logs only the message of a failed SMS code request and leaves the send button as it is.
 */
package com.elsafen.nanbai.ui.activity

import com.orhanobut.logger.Logger

import io.reactivex.functions.Consumer

internal object SendCodeErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Logger.e(e.message.toString())
    }
}
