package com.peltetia.teacher.ui.screens.students

import com.peltetia.teacher.data.model.AttendanceSummaryItem

// Maps a list index to the key of the item at that index.
class ItemKeyAt(
    private val key: (AttendanceSummaryItem) -> Any,
    private val items: List<AttendanceSummaryItem>
) : (Int) -> Any {
    /**
     * Index must be within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
