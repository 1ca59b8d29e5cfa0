package com.elsafen.nanbai.utils

import android.content.Context
import java.io.File

/**
 * Size and clearing of the app's cache dirs (internal and external), which hold the web view's
 * cache among others.
 */
object CacheUtils {

    /**
     * The total size as text, for example "1.5M" or "0.49K".
     */
    fun getCacheSize(context: Context): String {
        var size = folderSize(context.cacheDir)
        context.externalCacheDir?.let { size += folderSize(it) }
        return size.formatFileSize()
    }

    /**
     * Deletes what the cache dirs hold; the dirs themselves stay.
     */
    fun clearCache(context: Context) {
        deleteContents(context.cacheDir)
        context.externalCacheDir?.let { deleteContents(it) }
    }

    private fun folderSize(file: File): Long {
        return if (file.isDirectory) {
            file.listFiles()?.sumOf { folderSize(it) } ?: 0L
        } else {
            file.length()
        }
    }

    private fun deleteContents(dir: File) {
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
