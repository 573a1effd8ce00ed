package com.peltetia.teacher.ui.screens.auth

/**
 * Click handler for the sign-in button. It calls the same performLogin as PerformLoginAction, but
 * leaves focus as it is.
 */
internal class LoginClickHandler(
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val username: androidx.compose.runtime.MutableState<String>,
    private val password: androidx.compose.runtime.MutableState<String>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val apiClient: com.peltetia.teacher.data.api.ApiClient,
    private val sessionPrefs: com.peltetia.teacher.data.security.SessionPreferences,
    private val onLoginSuccess: Function0<kotlin.Unit>
) : Function0<kotlin.Unit> {
    override fun invoke() {
        performLogin(
            this.coroutineScope,
            this.username,
            this.password,
            this.errorMessage,
            this.isLoading,
            this.apiClient,
            this.sessionPrefs,
            this.onLoginSuccess
        )
    }
}
