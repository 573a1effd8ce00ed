/*
 * A text-change callback that stores the new password and clears any error message, so a stale
 * error disappears once the user edits.
 */
package com.peltetia.teacher.ui.screens.auth

import androidx.compose.runtime.MutableState

internal class PasswordChangeHandler(
    private val password: MutableState<String>,
    private val errorMessage: MutableState<String?>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        password.value = it
        errorMessage.value = null
    }
}
