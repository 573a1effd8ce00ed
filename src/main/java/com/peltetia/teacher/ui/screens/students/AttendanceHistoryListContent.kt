/*
 * Renders a student profile's attendance history as lazy-list content, emitting one
 * AttendanceHistoryItemCard per record when called with a LazyListScope.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.peltetia.teacher.data.model.StudentProfileItem

private class AttendanceHistoryListContent(
    private val profile: StudentProfileItem,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // Records appear in list order and are keyed by index since no key is given; an empty
        // history adds nothing.
        lazyColumn.items(items = profile.attendanceHistory) { record -> AttendanceHistoryItemCard(record) }
    }
}
