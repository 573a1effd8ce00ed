/*
 * Renders a student profile's per-subject attendance as lazy-list content, emitting one
 * SubjectAttendanceCard per subject entry when called with a LazyListScope.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.peltetia.teacher.data.model.StudentProfileItem

private class SubjectAttendanceListContent(
    private val profile: StudentProfileItem,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // No key is passed, so items are tracked by position; an empty subject list adds no rows.
        lazyColumn.items(items = profile.subjectWiseAttendance) { subject -> SubjectAttendanceCard(subject) }
    }
}
