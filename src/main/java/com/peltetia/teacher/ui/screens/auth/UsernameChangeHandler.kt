package com.peltetia.teacher.ui.screens.auth

internal class UsernameChangeHandler(
    private val username: androidx.compose.runtime.MutableState<String>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>
) : Function1<String, kotlin.Unit> {
    override fun invoke(it: String) {
        username.value = it
        // Editing clears any earlier error so it does not stay on screen.
        errorMessage.value = null
    }
}
