/*
 * An icon button that flips a visibility flag owned by the caller. The icon and its description
 * name the action a tap would take rather than the current state.
 */
package com.peltetia.teacher.ui.screens.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordVisibilityToggle(
    passwordVisible: MutableState<Boolean>
) {
    IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
        // While the password is visible, the crossed-out eye offers to hide it. Otherwise the open
        // eye offers to show it.
        Icon(
            imageVector = if (passwordVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = if (passwordVisible.value) "Hide password" else "Show password"
        )
    }
}
