/*
 * Logs only the message of a failed captcha refresh; a null message is logged as the text "null".
 */
package com.elsafen.nanbai.ui.activity

import com.orhanobut.logger.Logger

import io.reactivex.functions.Consumer

internal object CaptchaErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Logger.e(e.message.toString())
    }
}
