package com.elsafen.nanbai.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.support.v4.content.FileProvider
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads an apk on a background thread, reports progress (0..1) on the main thread, then
 * starts the installer and dismisses the update dialog.
 *
 * The file goes to the app's external files dir (Download), or its cache dir when there is no
 * external storage. The installer gets it through a content Uri from the support FileProvider,
 * authority "<package>.fileprovider" (a file Uri is refused from targetSdk 24 on), so the
 * manifest declares that provider with paths covering both dirs, and the
 * REQUEST_INSTALL_PACKAGES permission.
 */
class ApkDownloader(private val context: Context) {

    interface DownloadProgressListener {
        fun onProgress(progress: Float)
    }

    private var progressListener: DownloadProgressListener? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    fun setDownloadProgressListener(listener: DownloadProgressListener) {
        progressListener = listener
    }

    /**
     * @param install whether to start the installer once the file is complete
     * @param dialog dismissed when the download ends, in success or failure
     */
    fun download(activity: Activity, url: String, fileName: String, install: Boolean, dialog: Dialog?) {
        Thread {
            try {
                val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
                val file = File(dir, fileName)
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException("HTTP " + connection.responseCode)
                }
                // -1 when the server sends no length: then only the end is reported.
                val total = connection.contentLength.toLong()
                connection.inputStream.use { input ->
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(8192)
                        var done = 0L
                        var count = input.read(buffer)
                        while (count != -1) {
                            output.write(buffer, 0, count)
                            done += count
                            if (total > 0) {
                                val progress = done.toFloat() / total
                                mainHandler.post { progressListener?.onProgress(progress) }
                            }
                            count = input.read(buffer)
                        }
                    }
                }
                connection.disconnect()
                mainHandler.post {
                    progressListener?.onProgress(1f)
                    if (install) {
                        installApk(activity, file)
                    }
                    dialog?.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                mainHandler.post {
                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show()
                    dialog?.dismiss()
                }
            }
        }.start()
    }

    private fun installApk(activity: Activity, file: File) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }
}
