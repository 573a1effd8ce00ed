/*
 * Creates the app's long-lived services once per process in onCreate and exposes them as
 * properties that only this class can set. Screens share these instances. Each property is
 * lateinit, so reading one before onCreate has assigned it throws
 * UninitializedPropertyAccessException.
 */
package com.peltetia.teacher

import android.app.Application
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.bluetooth.BleAdvertiserManager
import com.peltetia.teacher.data.bluetooth.BleScannerManager
import com.peltetia.teacher.data.location.LocationService
import com.peltetia.teacher.data.security.SessionPreferences
import com.peltetia.teacher.data.updater.InAppUpdateManager

class RenaissanceTeacherApp : Application() {

    lateinit var sessionPreferences: SessionPreferences
        private set

    lateinit var apiClient: ApiClient
        private set

    lateinit var locationService: LocationService
        private set

    lateinit var bleAdvertiser: BleAdvertiserManager
        private set

    lateinit var bleScanner: BleScannerManager
        private set

    lateinit var updateManager: InAppUpdateManager
        private set

    override fun onCreate() {
        super.onCreate()
        sessionPreferences = SessionPreferences.getInstance(this)
        // sessionPreferences must be assigned first because ApiClient takes it, and updateManager
        // needs apiClient, so these assignments must keep this order.
        apiClient = ApiClient(this, sessionPreferences)
        locationService = LocationService(this)
        bleAdvertiser = BleAdvertiserManager(this)
        bleScanner = BleScannerManager(this)
        updateManager = InAppUpdateManager(this, apiClient)
    }
}
