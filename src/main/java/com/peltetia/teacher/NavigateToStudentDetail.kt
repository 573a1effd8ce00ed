package com.peltetia.teacher

import androidx.navigation.NavHostController
import com.peltetia.teacher.ui.navigation.Screen

/**
 * Only studentId is required. The three nullable details are passed to createRoute unchanged, in
 * order.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun NavHostController.NavigateToStudentDetail(): (String, String?, String?, String?) -> Unit = { studentId, detail1, detail2, detail3 ->
    navigate(Screen.StudentDetail.createRoute(studentId, detail1, detail2, detail3))
}
