/*
 * A callback that moves the given controller to the history screen when invoked.
 */
package com.peltetia.teacher

import androidx.navigation.NavHostController
import com.peltetia.teacher.ui.navigation.Screen

class NavigateToHistory(private val navController: NavHostController) : () -> Unit {
    override fun invoke() { navController.navigate(Screen.History.route) }
}
