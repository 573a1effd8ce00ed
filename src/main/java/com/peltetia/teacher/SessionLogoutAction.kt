package com.peltetia.teacher

import androidx.navigation.NavHostController
import com.peltetia.teacher.ui.navigation.Screen
import com.peltetia.teacher.data.model.RefreshTokenRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Logs out: revokes the refresh token in the background, clears the session cookies
 * and returns to the login screen with an empty back stack.
 */
class SessionLogoutAction(
    private val app: RenaissanceTeacherApp,
    private val coroutineScope: CoroutineScope,
    private val navController: NavHostController
) : () -> Unit {
        override fun invoke() {
        // The token is read on the calling thread before launching, so the background revoke uses
        // the token present at logout.
        val refreshToken = app.sessionPreferences.getRefreshToken()
        coroutineScope.launch(Dispatchers.IO) {
            try {
                if (!refreshToken.isNullOrBlank()) {
                    app.apiClient.authApi.logout(RefreshTokenRequest(refreshToken))
                }
            } catch (_: Exception) {
                // The local session is cleared even if the server call fails.
            }
        }
        app.apiClient.clearSessionCookies()
        // popUpTo(0) with inclusive empties the whole back stack, so back from login cannot reopen
        // earlier screens.
        navController.navigate(Screen.Login.route) { popUpTo(0) { inclusive = true } }
    }
}
