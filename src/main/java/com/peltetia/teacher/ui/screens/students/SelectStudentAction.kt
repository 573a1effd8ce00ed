/*
 * Turns a click on a student row into a call to onSelectStudent with the student id and the chosen
 * class and subject.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState

import com.peltetia.teacher.data.model.AttendanceSummaryItem
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.SubjectItem

internal class SelectStudentAction(
    private val onSelectStudent: (String, String?, String?, String?) -> Unit,
    private val student: AttendanceSummaryItem,
    private val selectedClass: MutableState<ClassItem?>,
    private val selectedSubject: MutableState<SubjectItem?>
) : () -> Unit {
    override fun invoke() {
        // Reads the selections at click time, and with no subject chosen both subject arguments
        // are null.
        onSelectStudent(
            student.studentId, selectedClass.value?.id, selectedSubject.value?.id,
            selectedSubject.value?.name
        )
    }
}
