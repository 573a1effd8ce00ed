package com.peltetia.teacher

import androidx.navigation.NavHostController
import com.peltetia.teacher.ui.navigation.Screen

/**
 * Dashboard navigation callback: opens the create-session screen.
 */
class NavigateToCreateSession(private val navController: NavHostController) : () -> Unit {
    /**
     * No launchSingleTop is set, so each call pushes another create-session entry.
     */
    override fun invoke() { navController.navigate(Screen.CreateSession.route) }
}
