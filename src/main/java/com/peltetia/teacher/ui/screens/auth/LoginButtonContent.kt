/*
 * Fills the sign-in button's row with a small spinner while a login is in progress, and otherwise
 * with the "Sign In" label.
 */
package com.peltetia.teacher.ui.screens.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.LoginButtonContent(
    isLoading: MutableState<Boolean>
) {
    // Reading the state's value here makes the content swap whenever isLoading changes.
    if (isLoading.value) {
        // onPrimary is the color for content drawn on a primary surface, so the spinner stays
        // visible on the button.
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.5.dp
        )
    } else {
        Text(
            text = "Sign In",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
