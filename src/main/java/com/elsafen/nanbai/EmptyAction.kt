/*
 * Does nothing when run; stands in wherever an Rx completion callback is required.
 */
package com.elsafen.nanbai

import io.reactivex.functions.Action

object EmptyAction : Action {
    override fun run() {

    }
}
