/*
 * Click handler bound to one subject: invoking it makes that subject the selection, closes the
 * subject dropdown and calls loadData with the shared state holders. It matches
 * ClearSubjectSelection step for step, except that the subject is set rather than cleared.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.AttendanceSummaryItem
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.SubjectItem
import kotlinx.coroutines.CoroutineScope

internal class SelectSubjectItem(
    private val subj: SubjectItem,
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
        // Set before loadData, so the call sees the new subject in selectedSubject; the state
        // holds a reference to subj itself.
        selectedSubject.value = subj
        subjectDropdownExpanded.value = false
        loadData(
            coroutineScope, apiClient, isLoading, errorMessage, assignedClasses,
            assignedSubjects, selectedDateFilter, selectedClass, selectedSubject, summaryList
        )
    }
}
