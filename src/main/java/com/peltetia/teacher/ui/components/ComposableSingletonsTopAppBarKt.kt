package com.peltetia.teacher.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Each icon lambda is held once in this object, so every caller shares one instance rather than
 * building a new lambda per use.
 */
@Suppress("ktlint:standard:function-naming")
object `ComposableSingletons$TopAppBarKt` {
    internal val lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    internal val lambda_2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Refresh",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val lambda_3: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Settings",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Logout takes the error colour to set it apart from the neutral Refresh and Settings actions.
     */
    internal val lambda_4: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ExitToApp,
            contentDescription = "Logout",
            tint = MaterialTheme.colorScheme.error
        )
    }
}
