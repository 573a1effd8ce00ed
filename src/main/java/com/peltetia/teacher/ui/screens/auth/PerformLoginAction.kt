package com.peltetia.teacher.ui.screens.auth

import androidx.compose.foundation.text.KeyboardActionScope

/**
 * Keyboard submit action. It runs the same performLogin flow as LoginClickHandler, but clears
 * focus first.
 */
internal class PerformLoginAction(
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val username: androidx.compose.runtime.MutableState<String>,
    private val password: androidx.compose.runtime.MutableState<String>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val apiClient: com.peltetia.teacher.data.api.ApiClient,
    private val sessionPrefs: com.peltetia.teacher.data.security.SessionPreferences,
    private val onLoginSuccess: Function0<kotlin.Unit>
) : Function1<KeyboardActionScope, kotlin.Unit> {
    override fun invoke(scope: KeyboardActionScope) {
        // Clearing focus before starting the login takes focus away from the text field while the
        // request runs.
        focusManager.clearFocus()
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
