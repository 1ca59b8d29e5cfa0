package com.elsafen.nanbai.thirdparty

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.elsafen.nanbai.*
import com.elsafen.nanbai.utils.formatFileSize
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private var ownServer: HttpServer? = null
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun setUp() {
        TestSupport.server
    }

    @After
    fun tearDown() {
        closeAll()
        ownServer?.stop(0)
        System.clearProperty("nanbai.update.url")
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
    }

    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id)!!.text.toString()

    /** The update dialog with this title, once the update answer has come. */
    private fun updateDialog(title: String): Dialog {
        assertTrue(TestSupport.waitFor { ShadowDialog.getShownDialogs().any { it.isShowing && text(it, R.id.tv_title) == title } })
        return ShadowDialog.getShownDialogs().last { text(it, R.id.tv_title) == title }
    }

    private fun tapUpdateAndAnswer(m: MainActivity, dialog: Dialog, granted: Boolean) {
        dialog.findViewById<View>(R.id.btn_update)!!.performClick()
        assertEquals(MainActivity.RC_STORAGE_PERM, shadowOf(m).lastRequestedPermission.requestCode)
        answerPermissions(m, granted)
    }

    @Test
    fun updateAsksStorageThenDownloadsInstallsAndCloses() {
        val m = startMain().get()
        val dialog = updateDialog("是否升级到V1.1.0版本?")
        assertEquals("修复已知问题\n优化使用体验", text(dialog, R.id.tv_description))
        tapUpdateAndAnswer(m, dialog, true)
        val bar = dialog.findViewById<ProgressBar>(R.id.number_progress_bar)!!
        assertEquals(View.VISIBLE, bar.visibility)
        assertTrue(TestSupport.waitFor { !dialog.isShowing })
        assertEquals(100, bar.progress)
        val install = shadowOf(m).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(m.packageName + ".fileprovider", install.data!!.authority)
        val file = File(m.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), install.data!!.lastPathSegment!!)
        assertTrue(URL("$host/static/app.apk").readBytes().contentEquals(file.readBytes()))
    }

    @Test
    fun deniedPermissionShowsItsRationale() {
        val m = startMain().get()
        val dialog = updateDialog("是否升级到V1.1.0版本?")
        tapUpdateAndAnswer(m, dialog, false)
        assertEquals(m.getString(R.string.permission_storage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.number_progress_bar)!!.visibility)
        m.onPermissionsDenied(124, listOf(Manifest.permission.ACCESS_FINE_LOCATION))
        assertEquals(m.getString(R.string.rationale_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun browserUpdateOpensItsLinkAndMarketUpdateOpensMarketOrToasts() {
        ownServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/api/checkUpdate") { ex ->
                val body = ("""{"data":{"versionCode":"2","versionName":"1.1.0","appSize":"1M","apkUrl":"","appDes":"",""" +
                        """"Internalupdate":"false","JumpToBrowserLinks":"http://downloads.test/app.apk"}}""").toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        System.setProperty("nanbai.host", "http://localhost:" + ownServer!!.address.port)
        val m = startMain().get()
        val dialog = updateDialog("是否升级到V1.1.0版本?")
        dialog.findViewById<View>(R.id.btn_update)!!.performClick()
        assertNull(shadowOf(m).lastRequestedPermission)
        assertEquals("http://downloads.test/app.apk", shadowOf(m).nextStartedActivity.dataString)

        shadowOf(app).checkActivities(true)
        dialog.findViewById<View>(R.id.updateNormal)!!.performClick()
        assertEquals(m.getString(R.string.market), ShadowToast.getTextOfLatestToast())
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.packageName))
        shadowOf(app.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "market.app"; name = "Market" }
        })
        dialog.findViewById<View>(R.id.updateNormal)!!.performClick()
        assertEquals(market.data, shadowOf(m).nextStartedActivity.data)
    }

    @Test
    fun baiduUpdateShowsTheDialogWithFormattedSize() {
        System.setProperty("nanbai.update.url", "$host/baidu/update")
        startMain()
        val dialog = updateDialog("是否升级到1.1.0版本?")
        val size = URL("$host/static/app.apk").readBytes().size.toLong()
        assertEquals("新版本大小:" + size.formatFileSize(), text(dialog, R.id.tv_size))
    }

    @Test
    fun crashIsLoggedAndHandedOn() {
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        startMain()
        val crash = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertEquals(listOf(crash), handedOn)
        assertTrue(ShadowLog.getLogs().any { it.throwable === crash })
    }
}
