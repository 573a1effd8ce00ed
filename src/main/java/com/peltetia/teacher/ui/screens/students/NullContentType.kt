/*
 * Gives every attendance item the same null content type in lazy lists.
 */
package com.peltetia.teacher.ui.screens.students

import com.peltetia.teacher.data.model.AttendanceSummaryItem

object NullContentType : (AttendanceSummaryItem) -> Any? {
    override fun invoke(item: AttendanceSummaryItem): Any? {
        return null
    }
}
