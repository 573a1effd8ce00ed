/*
 * Turns a button click into a login attempt. It holds the screen's state holders and services and,
 * when invoked, hands them all unchanged to performLogin, which sets loading and error state and
 * calls onLoginSuccess.
 */
package com.peltetia.teacher.ui.screens.auth

import androidx.compose.runtime.MutableState
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.security.SessionPreferences
import kotlinx.coroutines.CoroutineScope

internal class LoginClickHandler(
    private val coroutineScope: CoroutineScope,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val apiClient: ApiClient,
    private val sessionPrefs: SessionPreferences,
    private val onLoginSuccess: Function0<Unit>
) : Function0<Unit> {
    override fun invoke() {
        // PerformLoginAction calls the same function with the same arguments, so the button and
        // the keyboard follow one login path.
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
