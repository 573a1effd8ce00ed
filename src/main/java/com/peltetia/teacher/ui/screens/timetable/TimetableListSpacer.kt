/*
 * Adds a fixed 16 dp vertical gap to the timetable lazy list.
 */
package com.peltetia.teacher.ui.screens.timetable

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver restricts calls to an item block inside a lazy list.
 */
@Composable
fun LazyItemScope.TimetableListSpacer() {
    Spacer(Modifier.height(16.dp))
}
