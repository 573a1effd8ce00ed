/*
 * Settings-update destination that passes the app-wide update manager, BLE advertiser, session
 * preferences and API client to the screen.
 */
package com.peltetia.teacher

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peltetia.teacher.ui.screens.update.SettingsUpdateScreen

@Composable
fun SettingsUpdateContent(
    app: RenaissanceTeacherApp,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // Going back pops this entry, and the back-stack entry parameter is never read.
    SettingsUpdateScreen(
        updateManager = app.updateManager,
        bleAdvertiserManager = app.bleAdvertiser,
        sessionPreferences = app.sessionPreferences,
        apiClient = app.apiClient,
        onNavigateBack = { navController.popBackStack() }
    )
}
