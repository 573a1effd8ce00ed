/*
 * Builds the student attendance destination's content, passing the shared apiClient and mapping
 * back to a pop and student taps to the student-detail route.
 */
package com.peltetia.teacher

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peltetia.teacher.ui.screens.students.StudentAttendanceScreen

/**
 * onStudentClick receives the four student-detail arguments unchanged.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun RenaissanceTeacherApp.StudentAttendanceRoute(
  navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
  StudentAttendanceScreen(
    apiClient = apiClient,
    onBack = navController.PopBackFromStudentAttendance(),
    onStudentClick = navController.NavigateToStudentDetail()
  )
}
