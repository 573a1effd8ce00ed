/*
 * A callback that pushes the student-attendance screen onto the given controller's back stack.
 */
package com.peltetia.teacher

import androidx.navigation.NavHostController
import com.peltetia.teacher.ui.navigation.Screen

class NavigateToStudentAttendance(private val navController: NavHostController) : () -> Unit {
    override fun invoke() { navController.navigate(Screen.StudentAttendance.route) }
}
