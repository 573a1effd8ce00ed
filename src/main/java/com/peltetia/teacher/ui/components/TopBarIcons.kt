/*
 * Supplies top-bar icons as composable lambdas, each drawing one Material icon with an
 * accessibility description and a tint read from MaterialTheme when it composes, so colours follow
 * whatever theme wraps the call site. The fields are internal, so only code in this module can
 * pass them as icon slots.
 */
package com.peltetia.teacher.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

object TopBarIcons {
    /**
     * The AutoMirrored arrow flips in right-to-left layouts, unlike the Default icons below, and
     * uses onSurface rather than onSurfaceVariant.
     */
    internal val back: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    internal val refresh: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Refresh",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val settings: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Settings",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Uses the theme's error colour instead of onSurfaceVariant, setting logout apart from the
     * refresh and settings icons.
     */
    internal val logout: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ExitToApp,
            contentDescription = "Logout",
            tint = MaterialTheme.colorScheme.error
        )
    }
}
