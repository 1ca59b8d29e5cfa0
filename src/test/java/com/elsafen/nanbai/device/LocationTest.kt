package com.elsafen.nanbai.device

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.alibaba.fastjson.JSONObject
import com.elsafen.nanbai.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    private fun at(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = 1 }

    @After
    fun tearDown() = closeAll()

    @Test
    fun tabAsksPermissionThenPageGetsLocation() {
        val main = startMain().get()
        val web = MainActivity.mHomeFragment!!.mWebView
        send(web, "getLocation", callbackId = "loc")
        assertEquals(124, answerPermissions(main, true))
        locations.simulateLocation(at(31.23, 121.47))
        idle()
        val answer = answer(web, "loc") as JSONObject
        assertEquals(121.47, answer.getDouble("longitude"), 1e-9)
        assertEquals(31.23, answer.getDouble("latitude"), 1e-9)
    }

    @Test
    fun tabDeniedShowsSettingsDialogWithLocationRationale() {
        val main = startMain().get()
        val web = MainActivity.mHomeFragment!!.mWebView
        send(web, "getLocation", callbackId = "loc")
        answerPermissions(main, false)
        assertEquals(main.getString(R.string.rationale_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertNull(answer(web, "loc"))
    }

    @Test
    fun pageScreenAsksPermissionThenDeliversLastKnownLocationWhenLocationIsOn() {
        val screen = openPage("/home")
        send(web(screen), "getLocation", callbackId = "loc")
        assertEquals(124, answerPermissions(screen, true))
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(22.5, 114.05))
        locations.setLocationEnabled(false)
        send(web(screen), "getLocation", callbackId = "off")
        assertNull(answer(web(screen), "off"))
        locations.setLocationEnabled(true)
        send(web(screen), "getLocation", callbackId = "on")
        assertEquals(114.05, (answer(web(screen), "on") as JSONObject).getDouble("longitude"), 1e-9)
    }
}
