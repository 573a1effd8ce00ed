/*
 * Fills a lazy list with one row per filtered attendance item, keyed by student id, so rows keep
 * their state when the filter reorders or removes items.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.peltetia.teacher.data.model.AttendanceSummaryItem
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.SubjectItem

internal class LazyColumnItems(
    private val filteredList: List<AttendanceSummaryItem>,
    private val onSelectStudent: (String, String?, String?, String?) -> Unit,
    private val selectedClass: MutableState<ClassItem?>,
    private val selectedSubject: MutableState<SubjectItem?>) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // All rows share the null content type, and each row builds a StudentItemContent that
        // looks up its item by index in the same list.
        scope.items(filteredList.size,
            key = ItemKeyAt(StudentIdKeySelector, filteredList),
            contentType = ItemContentTypeAt(NullContentType, filteredList),
            itemContent = { index ->
                StudentItemContent(filteredList, onSelectStudent, selectedClass, selectedSubject).invoke(this, index)
            }
        )
    }
}
