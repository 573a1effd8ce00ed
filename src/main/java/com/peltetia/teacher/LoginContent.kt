package com.peltetia.teacher

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peltetia.teacher.ui.navigation.Screen
import com.peltetia.teacher.ui.screens.auth.LoginScreen

/**
 * Login destination. On success it opens the dashboard and removes the login screen
 * from the back stack.
 */
@Composable
fun LoginContent(
    app: RenaissanceTeacherApp,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    LoginScreen(
        apiClient = app.apiClient,
        sessionPreferences = app.sessionPreferences,
        onLoginSuccess = {
            navController.navigate(Screen.Dashboard.route) {
                // Inclusive also removes the login entry itself, so back from the dashboard leaves
                // the app instead of reopening login.
                popUpTo(Screen.Login.route) { inclusive = true }
            }
        }
    )
}
