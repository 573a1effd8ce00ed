/*
 * A keyboard action for the form's last field. It clears focus and then starts the same login path
 * as the sign-in button through performLogin.
 */
package com.peltetia.teacher.ui.screens.auth

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.security.SessionPreferences
import kotlinx.coroutines.CoroutineScope

internal class PerformLoginAction(
    private val focusManager: FocusManager,
    private val coroutineScope: CoroutineScope,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val apiClient: ApiClient,
    private val sessionPrefs: SessionPreferences,
    private val onLoginSuccess: Function0<Unit>
) : Function1<KeyboardActionScope, Unit> {
    override fun invoke(scope: KeyboardActionScope) {
        // Focus is cleared first so that editing ends and the soft keyboard can close before the
        // loading indicator or an error message appears.
        focusManager.clearFocus()
        // The arguments go in the same order as in LoginClickHandler.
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
