/*
 * Adds one day to a lazy list: a header with the day name and lecture count, one card row per
 * lecture, then trailing blank space.
 */
package com.peltetia.teacher.ui.screens.timetable

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peltetia.teacher.data.model.TimetableItem

internal fun LazyListScope.timetableDayItems(
    daySchedules: List<TimetableItem>,
    selectedDay: State<String>
) {
    // Day header
    item {
        DayScheduleHeader(daySchedules, selectedDay)
    }

    // A row's key is the item's id, or day_period_subject when the id is null. Keys must be unique
    // in the list, so id-less items sharing all three would clash.
    items(
        count       = daySchedules.size,
        key         = { index -> daySchedules[index].let { it.id ?: "${it.getDisplayDay()}_${it.periodNumber}_${it.subjectCode}" } },
        contentType = { _ -> null }
    ) { index ->
        TimetableItemRow(daySchedules, index)
    }

    // Leaves 80 dp of empty space after the last row.
    item { Spacer(Modifier.height(80.dp)) }
}
