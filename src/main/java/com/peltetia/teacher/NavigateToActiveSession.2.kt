package com.peltetia.teacher

import androidx.navigation.NavHostController
import com.peltetia.teacher.ui.navigation.Screen

/**
 * Each call pushes a new ActiveSession entry built from the id, with no de-duplication.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun NavHostController.NavigateToActiveSession(): (String) -> Unit = { id ->
    navigate(Screen.ActiveSession.createRoute(id))
}
