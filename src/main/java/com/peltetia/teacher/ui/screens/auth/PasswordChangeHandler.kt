package com.peltetia.teacher.ui.screens.auth

internal class PasswordChangeHandler(
    private val password: androidx.compose.runtime.MutableState<String>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>
) : Function1<String, kotlin.Unit> {
    override fun invoke(it: String) {
        password.value = it
        // Typing a new password clears the previous error message.
        errorMessage.value = null
    }
}
