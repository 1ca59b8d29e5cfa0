/*
 * Saves drawables or bitmaps as full-quality JPEG files in a folder on external storage, registers
 * each file with the media store, and reports the outcome in a toast. downloadAndSaveImages starts
 * an ImageLoadTask on a new thread, and that task calls saveDrawableToGallery on the UI thread.
 * encodeToBase64 reads a whole file into a Base64 string.
 */
package com.elsafen.nanbai.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import com.alibaba.fastjson.JSONArray
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.ImageUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object ImageSaver {

    /**
     * encode to base64
     */
    fun encodeToBase64(file: File): String? {
        // Returns null instead of throwing when the file cannot be read.
        return try {
            val bytes = FileIOUtils.readFile2BytesByStream(file)
            Base64.encodeToString(bytes, Base64.DEFAULT)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Writes into a "nanbai" folder at the external storage root and names the file after the
     * current time in milliseconds.
     */
    fun saveDrawableToGallery(context: Context, bmp: Drawable) {
        val external = Environment.getExternalStorageDirectory()
        val dir = File(external, "nanbai")
        if (!dir.exists()) {
            dir.mkdir()
        }
        val name = System.currentTimeMillis().toString() + ".jpg"
        val appDir = File(dir, name)
        try {
            // A write failure shows the failure toast and returns before the media store is
            // touched. The stream is closed in finally either way.
            val fos = FileOutputStream(appDir)
            try {
                ImageUtils.drawable2Bitmap(bmp).compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            } finally {
                fos.close()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            Toast.makeText(context, "保存图片失败", Toast.LENGTH_SHORT).show()
            return
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(context, "保存图片失败", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // Only a written file is registered with the gallery. Should it be missing, it
            // throws FileNotFoundException here, which is caught.
            MediaStore.Images.Media.insertImage(context.contentResolver, appDir.absolutePath, name, null)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        // The toast is shown once the file is written, whatever insertImage did.
        Toast.makeText(context, "已保存图片到相册", Toast.LENGTH_SHORT).show()
    }

    /**
     * 保存bitmap到本地
     * @param context Context
     * @param mBitmap Bitmap
     */
    fun saveBitmapToGallery(context: Context, mBitmap: Bitmap) {
        // Follows the same steps as saveDrawableToGallery, but the folder is named "HuaBo" and the
        // bitmap is compressed directly with no conversion.
        val external = Environment.getExternalStorageDirectory()
        val dir = File(external, "HuaBo")
        if (!dir.exists()) {
            dir.mkdir()
        }
        val name = System.currentTimeMillis().toString() + ".jpg"
        val appDir = File(dir, name)
        try {
            val fos = FileOutputStream(appDir)
            try {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            } finally {
                fos.close()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            Toast.makeText(context, "保存图片失败", Toast.LENGTH_SHORT).show()
            return
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(context, "保存图片失败", Toast.LENGTH_SHORT).show()
            return
        }

        /**
         * 最后通知图库更新
         */
        try {
            // If the media store rejects the file, the error is only printed and the success toast
            // below still appears.
            MediaStore.Images.Media.insertImage(context.contentResolver, appDir.absolutePath, name, null)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        Toast.makeText(context, "已保存图片到相册", Toast.LENGTH_SHORT).show()
    }

    /**
     * Save images in image list
     */
    fun downloadAndSaveImages(context: Context, images: JSONArray) {
        // Each call starts a new thread and returns at once, before any image is saved.
        Thread(ImageLoadTask(images, context)).start()
    }
}
