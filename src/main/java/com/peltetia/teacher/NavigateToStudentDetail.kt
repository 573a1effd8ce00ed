package com.peltetia.teacher

import androidx.navigation.NavHostController
import com.peltetia.teacher.ui.navigation.Screen

/**
 * Only studentId is required. Class id, subject id and subject name may be null and are passed to
 * createRoute unchanged.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun NavHostController.NavigateToStudentDetail(): (String, String?, String?, String?) -> Unit = { studentId, classId, subjectId, subjectName ->
    navigate(Screen.StudentDetail.createRoute(studentId, classId, subjectId, subjectName))
}
