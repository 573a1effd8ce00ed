/*
 * Fills a subject dropdown menu inside a Column scope with a leading All Subjects entry followed
 * by one entry per assigned subject. Each entry's click handler is a separate callback object,
 * ClearSubjectSelection or SelectSubjectItem. Each handler is built with the complete set of
 * shared screen state, the coroutine scope and the ApiClient. The class owns none of this state
 * and only forwards it to those handlers.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.AttendanceSummaryItem
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.SubjectItem
import kotlinx.coroutines.CoroutineScope

class SubjectDropdownContent(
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
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The All Subjects entry is always emitted first, even when no subjects are assigned, so
        // the menu always holds at least one item.
        DropdownMenuItem(
            text = { Text("All Subjects") },
            onClick = ClearSubjectSelection(
                selectedSubject = selectedSubject,
                subjectDropdownExpanded = subjectDropdownExpanded,
                coroutineScope = coroutineScope,
                apiClient = apiClient,
                isLoading = isLoading,
                errorMessage = errorMessage,
                assignedClasses = assignedClasses,
                assignedSubjects = assignedSubjects,
                selectedDateFilter = selectedDateFilter,
                selectedClass = selectedClass,
                summaryList = summaryList
            )
        )
        // Entries follow the order of the list returned by readAssignedSubjects, and an empty list
        // leaves only All Subjects. Each item gets its own SelectSubjectItem holding that subject
        // as subj. Its label comes from invoking a SubjectItemLabel built for the same subject.
        readAssignedSubjects(assignedSubjects).forEach { subject ->
            DropdownMenuItem(
                text = { SubjectItemLabel(subject)() },
                onClick = SelectSubjectItem(
                    subj = subject,
                    selectedSubject = selectedSubject,
                    subjectDropdownExpanded = subjectDropdownExpanded,
                    coroutineScope = coroutineScope,
                    apiClient = apiClient,
                    isLoading = isLoading,
                    errorMessage = errorMessage,
                    assignedClasses = assignedClasses,
                    assignedSubjects = assignedSubjects,
                    selectedDateFilter = selectedDateFilter,
                    selectedClass = selectedClass,
                    summaryList = summaryList
                )
            )
        }
    }
}
