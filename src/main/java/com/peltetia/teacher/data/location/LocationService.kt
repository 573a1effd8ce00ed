package com.peltetia.teacher.data.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reads the device position through the platform LocationManager, from the GPS and network
 * providers. Without a location permission no fix is given.
 */
class LocationService(context: Context) {

    private val appContext = context.applicationContext
    private val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

    private fun hasPermission(): Boolean = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ).any { ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED }

    private fun Location.toDeviceLocation() = DeviceLocation(latitude, longitude, accuracy.toDouble())

    @SuppressLint("MissingPermission")
    private fun lastKnown(): DeviceLocation? = providers
        .filter { locationManager.isProviderEnabled(it) }
        .mapNotNull { locationManager.getLastKnownLocation(it) }
        .maxByOrNull { it.time }
        ?.toDeviceLocation()

    /** The last known fix, or else the first one to arrive within 15 s; null without permission. */
    suspend fun getCurrentLocation(): DeviceLocation? {
        if (!hasPermission()) return null
        return lastKnown() ?: withTimeoutOrNull(15_000) { getLocationUpdates().first() }
    }

    /** The last known fix at once, then every new one until the collector stops. */
    @SuppressLint("MissingPermission")
    fun getLocationUpdates(): Flow<DeviceLocation> = callbackFlow {
        if (!hasPermission()) {
            close(SecurityException("Location permission not granted"))
            return@callbackFlow
        }
        lastKnown()?.let { trySend(it) }
        val listener = LocationListener { trySend(it.toDeviceLocation()) }
        providers.filter { locationManager.isProviderEnabled(it) }.forEach {
            locationManager.requestLocationUpdates(it, 5_000L, 0f, listener, Looper.getMainLooper())
        }
        awaitClose { locationManager.removeUpdates(listener) }
    }
}
