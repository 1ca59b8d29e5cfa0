/*
 * Configures a TakePhoto instance and supplies the temp file URI and crop options that an image
 * capture needs. The first two helpers build a configuration with the library's builders and hand
 * it straight to the given takePhoto. buildCropOptions returns its result for the caller to pass
 * on.
 */
package com.elsafen.nanbai.thirdparty

import android.net.Uri
import android.os.Environment

import java.io.File

import org.devio.takephoto.b.c_2
import org.devio.takephoto.b.k

object TakePhotoHelper {

    fun applyOptions(takePhoto: org.devio.takephoto.app.TakePhoto, ownCrop: Boolean, standardCrop: Boolean) {
        val builder = k.a_2()
        if (ownCrop) {
            builder.a(true)
        }

        if (standardCrop) {
            builder.b(true)
        }

        takePhoto.a(builder.a())
    }

    fun applyCompress(takePhoto: org.devio.takephoto.app.TakePhoto, onlyLargeThanSize: Boolean, withBuilderConfig: Boolean, showCompressProgress: Boolean, keepRaw: Boolean) {
        // When onlyLargeThanSize is false, null and false go to takePhoto and the remaining flags
        // are ignored.
        if (!onlyLargeThanSize) {
            takePhoto.a(null, false)
            return
        }

        val maxSize = Integer.parseInt("102400")
        val width = Integer.parseInt("800")
        val height = Integer.parseInt("800")

        val config: org.devio.takephoto.a.a_2
        // The builder path receives the larger of width and height, 800 here since both are 800.
        // The other path passes height and width separately.
        if (withBuilderConfig) {
            config = org.devio.takephoto.a.a_2.a_3()
                    .a(maxSize)
                    .b(if (width > height) width else height)
                    .a(keepRaw)
                    .a()
        } else {
            val builder = c_2.a_2()
                    .b(height)
                    .c(width)
                    .a(maxSize)
            val compressConfig = builder.a()
            config = org.devio.takephoto.a.a_2.a(compressConfig)
            config.a(keepRaw)
        }

        takePhoto.a(config, showCompressProgress)
    }

    fun createTempImageUri(): Uri {
        // The name is the current time in milliseconds, so two calls in the same millisecond give
        // the same path. The /temp parent under external storage is created when missing.
        val file = File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg")
        if (!file.parentFile.exists())
            file.parentFile.mkdirs()

        return Uri.fromFile(file)

    }

    fun buildCropOptions(cropHeight: String, cropWidth: String, useOwnTool: Boolean, keepAspectRatio: Boolean): org.devio.takephoto.b.a_2 {

        // Both strings must parse as integers, or NumberFormatException reaches the caller.
        val height = Integer.parseInt(cropHeight)
        val width = Integer.parseInt(cropWidth)
        val builder = org.devio.takephoto.b.a_2.a_3()
        if (keepAspectRatio)
            builder.a(width).b(height)
        else
            builder.c(width).d(height)

        builder.a(useOwnTool)
        return builder.a()
    }
}
