package com.peltetia.teacher.ui.screens.students

import com.peltetia.teacher.data.model.AttendanceSummaryItem

// Uses the student id as the stable key of a list item.
internal object StudentIdKeySelector : (AttendanceSummaryItem) -> Any {
    /**
     * Keys must be unique in the list, and LazyColumn throws on duplicates.
     */
    override fun invoke(item: AttendanceSummaryItem): Any {
        return item.studentId
    }
}
