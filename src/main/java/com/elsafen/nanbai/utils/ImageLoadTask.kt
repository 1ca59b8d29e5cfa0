/*
 * Downloads every entry of a JSON array through Glide and then saves each image to the gallery on
 * the UI thread. Loading blocks, so this must run off the main thread, and the context must be an
 * Activity.
 */
package com.elsafen.nanbai.utils

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import com.alibaba.fastjson.JSONArray
import com.bumptech.glide.Glide

internal class ImageLoadTask(private val array: JSONArray, private val context: Context) : Runnable {

    override fun run() {
        try {
            // All images are loaded before any is saved, so one failed load stops the whole batch.
            val images = array.map {
                Glide.with(context)
                    .load(it)
                    .submit(500, 500).get() as Drawable
            }
            images.forEach {
                (context as Activity).runOnUiThread {
                    ImageSaver.saveDrawableToGallery(context, it)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
