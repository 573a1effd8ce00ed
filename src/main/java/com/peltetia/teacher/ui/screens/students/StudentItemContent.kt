/*
 * Composes one lazy-list row's attendance card, looking up the student by index and attaching a
 * remembered click action that reports the selection.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.peltetia.teacher.data.model.AttendanceSummaryItem
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.SubjectItem

class StudentItemContent(
    private val items: List<AttendanceSummaryItem>,
    private val onSelectStudent: (String, String?, String?, String?) -> Unit,
    private val selectedClass: MutableState<ClassItem?>,
    private val selectedSubject: MutableState<SubjectItem?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        scope.run {
            // The index must fall within items.
            val student = items[index]

            // Re-created only when the callback or student changes, because the selections are
            // read at click time.
            val onClick = remember(onSelectStudent, student) {
                SelectStudentAction(onSelectStudent, student, selectedClass, selectedSubject)
            }
            StudentAttendanceCard(student = student, onClick = onClick)
        }
    }
}
