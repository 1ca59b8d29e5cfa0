package com.elsafen.nanbai

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.elsafen.nanbai.utils.LocationUtils
import com.facebook.drawee.backends.pipeline.Fresco
import com.mob.MobSDK
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

/**
 * Sets up the libraries the screens rely on before any of them starts.
 */
open class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Hawk.init(this).build()
        Logger.addLogAdapter(AndroidLogAdapter())
        Fresco.initialize(this)
        Utils.init(this)
        LocationUtils.init(this)
        MobSDK.init(this)
    }
}
