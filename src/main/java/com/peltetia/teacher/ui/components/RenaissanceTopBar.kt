/*
 * Draws the shared top app bar: a one-line title that ends in an ellipsis when too long, an
 * optional back arrow, and up to three actions whose icon lambdas come from TopBarIcons.
 */
package com.peltetia.teacher.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

/**
 * The app's top bar. Each action icon is shown only when its callback is given; the back arrow
 * only when showBack is true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RenaissanceTopBar(
    title: String,
    showBack: Boolean = false,
    onBack: () -> Unit = {},
    onRefresh: (() -> Unit)? = null,
    onSettings: (() -> Unit)? = null,
    onLogout: (() -> Unit)? = null
) {
    // Actions keep a fixed left-to-right order of Refresh, Settings, then Logout, and any action
    // whose callback is null is skipped. The bar's container uses the theme's surface colour.
    TopAppBar(
        title = { Text(title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            if (showBack) IconButton(onClick = onBack, content = TopBarIcons.back)
        },
        actions = {
            onRefresh?.let { IconButton(onClick = it, content = TopBarIcons.refresh) }
            onSettings?.let { IconButton(onClick = it, content = TopBarIcons.settings) }
            onLogout?.let { IconButton(onClick = it, content = TopBarIcons.logout) }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
    )
}
