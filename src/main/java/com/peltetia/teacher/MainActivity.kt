/*
 * Hosts the app's single Compose screen tree: on creation it first asks for any missing location,
 * Bluetooth and notification permissions, then builds a light-themed, full-screen surface around
 * TeacherNavHost. The navigation host gets the shared RenaissanceTeacherApp instance through
 * getApp. Screens can therefore reach the services created at application start instead of
 * building their own.
 */
package com.peltetia.teacher

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.peltetia.teacher.ui.theme.RenaissanceTeacherTheme

class MainActivity : ComponentActivity() {

    /**
     * Throws ClassCastException if the running Application is not a RenaissanceTeacherApp.
     */
    fun getApp(): RenaissanceTeacherApp {
        return application as RenaissanceTeacherApp
    }

    // Results are not acted upon; features check permissions when used
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The request runs before setContent, but the permission dialog is asynchronous, so the UI
        // is built without waiting for the user's answer.
        requestRequiredPermissions()

        setContent {
            RenaissanceTeacherTheme(
                darkTheme = false // Always use light theme
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    TeacherNavHost(app = getApp())
                }
            }
        }
    }

    /**
     * Builds the list by API level. The two location permissions are always included, the three
     * Bluetooth runtime permissions are added from Android 12 (S), and notification posting from
     * Android 13. On an Android 14 device with nothing granted, all six are asked for in one
     * dialog.
     */
    private fun requestRequiredPermissions() {
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // Add Bluetooth permissions based on API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE)
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            permissions.add(Manifest.permission.BLUETOOTH_SCAN)
        }

        // Add notification permission for Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Filter out already granted permissions
        val permissionsToRequest = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        // An empty list skips the launch, so a device that already granted everything sees no
        // dialog on each start.
        if (permissionsToRequest.isNotEmpty()) {
            permissionLauncher.launch(permissionsToRequest.toTypedArray())
        }
    }
}
