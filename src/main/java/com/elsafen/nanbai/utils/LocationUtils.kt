package com.elsafen.nanbai.utils

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import java.io.IOException
import java.util.Locale

/**
 * Location updates through the platform LocationManager and address lookups through Geocoder.
 * App.onCreate calls init with the application context.
 */
object LocationUtils {

    interface LocationListener {
        fun onLocationChanged(location: Location?)
        fun onStatusChanged(provider: String?, status: Int, extras: Bundle?)
        fun onLocationDetail(location: Location?)
    }

    private var context: Context? = null

    // The platform listener of the current request; replaced by the next request.
    private var platformListener: android.location.LocationListener? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /**
     * Delivers the last known location at once, if there is one, then each update; the caller
     * holds the location permission. Returns false when no location provider is enabled.
     */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(minTime: Long, minDistance: Int, listener: LocationListener): Boolean {
        val manager = locationManager()
        val provider = manager.getBestProvider(Criteria(), true) ?: return false
        platformListener?.let { manager.removeUpdates(it) }
        val platform = object : android.location.LocationListener {
            override fun onLocationChanged(location: Location) {
                listener.onLocationChanged(location)
                listener.onLocationDetail(location)
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                listener.onStatusChanged(provider, status, extras)
            }

            override fun onProviderEnabled(provider: String) {
            }

            override fun onProviderDisabled(provider: String) {
            }
        }
        platformListener = platform
        val last = manager.getLastKnownLocation(provider)
        if (last != null) {
            listener.onLocationChanged(last)
            listener.onLocationDetail(last)
        }
        manager.requestLocationUpdates(provider, minTime, minDistance.toFloat(), platform, Looper.getMainLooper())
        return true
    }

    /**
     * The first address Geocoder finds at the point, or null (no geocoder service, no network).
     */
    fun getAddress(latitude: Double, longitude: Double): Address? {
        return try {
            Geocoder(context!!, Locale.getDefault()).getFromLocation(latitude, longitude, 1)?.firstOrNull()
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    fun getCountry(latitude: Double, longitude: Double): String? {
        return getAddress(latitude, longitude)?.countryName
    }

    fun getPlace(latitude: Double, longitude: Double): String? {
        return getAddress(latitude, longitude)?.locality
    }

    fun getStreet(latitude: Double, longitude: Double): String? {
        return getAddress(latitude, longitude)?.thoroughfare
    }

    private fun locationManager(): LocationManager {
        return context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
}
