package com.peltetia.teacher

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peltetia.teacher.ui.screens.students.StudentDetailScreen

/**
 * Student detail destination. The student id falls back to an empty string when it
 * is missing; class, subject and subject name stay null when absent.
 */
@Composable
fun StudentDetailContent(
    app: RenaissanceTeacherApp,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // A missing argument reaches the screen as an empty id, not null, and navigation continues
    // with it.
    val studentId = backStackEntry.arguments?.getString("studentId") ?: ""
    val subjectId = backStackEntry.arguments?.getString("subjectId")
    // Back pops only this entry. The Boolean result of popBackStack is discarded.
    StudentDetailScreen(
        studentId = studentId,
        classId = backStackEntry.arguments?.getString("classId"),
        subjectId = subjectId,
        subjectName = backStackEntry.arguments?.getString("subjectName"),
        apiClient = app.apiClient,
        onNavigateBack = { navController.popBackStack() }
    )
}
