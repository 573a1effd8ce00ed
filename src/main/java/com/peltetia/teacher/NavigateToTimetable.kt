/*
 * A callback that pushes the timetable screen onto the given controller's back stack when invoked.
 */
package com.peltetia.teacher

import androidx.navigation.NavHostController
import com.peltetia.teacher.ui.navigation.Screen

class NavigateToTimetable(private val navController: NavHostController) : () -> Unit {
    override fun invoke() { navController.navigate(Screen.Timetable.route) }
}
