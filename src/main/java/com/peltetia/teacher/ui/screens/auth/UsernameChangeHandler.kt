/*
 * A text-change callback that stores the new username and clears any error message, so editing
 * either field hides a stale error.
 */
package com.peltetia.teacher.ui.screens.auth

import androidx.compose.runtime.MutableState

internal class UsernameChangeHandler(
    private val username: MutableState<String>,
    private val errorMessage: MutableState<String?>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        username.value = it
        errorMessage.value = null
    }
}
