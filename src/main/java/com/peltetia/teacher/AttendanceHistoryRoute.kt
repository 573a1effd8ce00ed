/*
 * Builds the attendance history destination's content, passing the app's apiClient to the screen
 * and wiring back and open-session callbacks to navController actions.
 */
package com.peltetia.teacher

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peltetia.teacher.ui.screens.history.AttendanceHistoryScreen

/**
 * Both callbacks are rebuilt on each composition from the navController passed in.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun RenaissanceTeacherApp.AttendanceHistoryRoute(
  navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
  AttendanceHistoryScreen(
    apiClient = apiClient,
    onBack = navController.PopBackFromAttendanceHistory(),
    onOpenSession = navController.NavigateToActiveSession()
  )
}
