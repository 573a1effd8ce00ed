/*
 * Builds a callback that opens the active-session screen for a session id, either as a class or as
 * a lambda from the controller.
 */
package com.peltetia.teacher

import androidx.navigation.NavHostController
import com.peltetia.teacher.ui.navigation.Screen

class NavigateToActiveSession(private val navController: NavHostController) : (String) -> Unit {
    override fun invoke(sessionId: String) { navController.navigate(Screen.ActiveSession.createRoute(sessionId)) }
}

/**
 * Builds the same route as the class, wrapped in a lambda.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun NavHostController.NavigateToActiveSession(): (String) -> Unit = { id ->
    navigate(Screen.ActiveSession.createRoute(id))
}
