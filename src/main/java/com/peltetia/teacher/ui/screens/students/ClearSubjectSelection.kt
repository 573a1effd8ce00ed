/*
 * Click handler that drops the subject filter: it sets the selected subject to null, closes the
 * subject dropdown, then passes every shared state holder to loadData. Because it implements a
 * function type, an instance can be passed directly as an onClick.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.AttendanceSummaryItem
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.SubjectItem
import kotlinx.coroutines.CoroutineScope

internal class ClearSubjectSelection(
    private val selectedSubject: MutableState<SubjectItem?>,
    private val subjectDropdownExpanded: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val apiClient: ApiClient,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val assignedClasses: MutableState<List<ClassItem>>,
    private val assignedSubjects: MutableState<List<SubjectItem>>,
    private val selectedDateFilter: MutableState<String>,
    private val selectedClass: MutableState<ClassItem?>,
    private val summaryList: MutableState<List<AttendanceSummaryItem>>
) : () -> Unit {
    override fun invoke() {
        // Cleared before loadData runs, so loadData reads the null selection through
        // selectedSubject rather than the old subject.
        selectedSubject.value = null
        subjectDropdownExpanded.value = false
        loadData(
            coroutineScope, apiClient, isLoading, errorMessage, assignedClasses,
            assignedSubjects, selectedDateFilter, selectedClass, selectedSubject, summaryList
        )
    }
}
