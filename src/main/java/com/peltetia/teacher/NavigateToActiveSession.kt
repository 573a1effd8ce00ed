package com.peltetia.teacher

import androidx.navigation.NavHostController
import com.peltetia.teacher.ui.navigation.Screen

/**
 * Receives a session id. Screen.ActiveSession.createRoute builds the route from it.
 */
class NavigateToActiveSession(private val navController: NavHostController) : (String) -> Unit {
    override fun invoke(sessionId: String) { navController.navigate(Screen.ActiveSession.createRoute(sessionId)) }
}
