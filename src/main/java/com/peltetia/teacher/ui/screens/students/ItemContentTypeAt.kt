package com.peltetia.teacher.ui.screens.students

import com.peltetia.teacher.data.model.AttendanceSummaryItem

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAt(
    private val contentType: (AttendanceSummaryItem) -> Any?,
    private val items: List<AttendanceSummaryItem>
) : (Int) -> Any? {
    /**
     * Index must be within items. An out-of-range index throws before contentType runs.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
