/*
 * Draws the lecture at index as a TimetableCard; index must lie within the list's bounds.
 */
package com.peltetia.teacher.ui.screens.timetable

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.peltetia.teacher.data.model.TimetableItem

@Composable
fun LazyItemScope.TimetableItemRow(
    items: List<TimetableItem>,
    index: Int
) {
    val item = items[index]
    TimetableCard(item)
}
