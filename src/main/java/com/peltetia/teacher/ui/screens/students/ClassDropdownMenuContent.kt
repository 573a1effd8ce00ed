/*
 * Builds the entries of the class dropdown: a leading reset item followed by one item per class in
 * assignedClasses. Each item's click handler is a function object built from the shared screen
 * state holders. The menu itself writes no state, so every change happens inside those handlers.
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

@Composable
internal fun ColumnScope.ClassDropdownMenuContent(
    selectedClass: MutableState<ClassItem?>,
    classDropdownExpanded: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    apiClient: ApiClient,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    assignedClasses: MutableState<List<ClassItem>>,
    assignedSubjects: MutableState<List<SubjectItem>>,
    selectedDateFilter: MutableState<String>,
    selectedSubject: MutableState<SubjectItem?>,
    summaryList: MutableState<List<AttendanceSummaryItem>>
) {
    // The first entry is always shown, even when assignedClasses is empty, so the open menu always
    // has at least one item.
    DropdownMenuItem(
        text = { Text("Select Class") },
        onClick = ResetClassFilter(
            selectedClass, classDropdownExpanded, coroutineScope, apiClient, isLoading,
            errorMessage, assignedClasses, assignedSubjects, selectedDateFilter,
            selectedSubject, summaryList
        )
    )
    // Reads assignedClasses.value during composition, so replacing that list recomposes the menu;
    // with three classes the menu shows four items.
    for (cls in assignedClasses.value) {
        DropdownMenuItem(
            text = { ClassNameLabel(cls)() },
            onClick = SelectClassFilter(
                cls, selectedClass, classDropdownExpanded, coroutineScope, apiClient,
                isLoading, errorMessage, assignedClasses, assignedSubjects,
                selectedDateFilter, selectedSubject, summaryList
            )
        )
    }
}
