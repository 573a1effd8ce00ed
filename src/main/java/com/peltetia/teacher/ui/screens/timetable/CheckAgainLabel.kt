/*
 * Draws the refresh icon and "Check Again" text that fill a retry button's row.
 */
package com.peltetia.teacher.ui.screens.timetable

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver means this can only be called inside a Row, which places the icon, gap and
 * text side by side.
 */
@Composable
fun RowScope.CheckAgainLabel() {
    // A null description marks the icon as decorative, so accessibility services read only the
    // text.
    Icon(Icons.Default.Refresh, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Check Again")
}
