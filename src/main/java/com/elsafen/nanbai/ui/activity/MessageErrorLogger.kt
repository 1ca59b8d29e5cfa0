package com.elsafen.nanbai.ui.activity

import com.orhanobut.logger.Logger
import io.reactivex.functions.Consumer

internal object MessageErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        // The double-bang throws if the error has no message.
        Logger.d(error.message!!)
    }
}
