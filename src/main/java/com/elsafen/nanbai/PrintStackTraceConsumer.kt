/*
 * Rx error consumer that only prints the throwable's stack trace.
 */
package com.elsafen.nanbai

import io.reactivex.functions.Consumer

object PrintStackTraceConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }

}
