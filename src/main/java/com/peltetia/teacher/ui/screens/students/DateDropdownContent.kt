/*
 * Builds the date-range options of a dropdown menu inside a Column scope and wires each option to
 * refresh the screen's data. Every constructor argument is either caller-owned MutableState or a
 * dependency, and the class only reads and writes through them. Picking an option records the
 * filter, collapses the menu, then starts loadData with these same state objects.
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

/**
 * Carries the full state set that loadData takes, because choosing a date triggers a reload that
 * also needs the class, subject and summary state.
 */
class DateDropdownContent(
    private val selectedDateFilter: MutableState<String>,
    private val dateDropdownExpanded: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val apiClient: ApiClient,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val assignedClasses: MutableState<List<ClassItem>>,
    private val assignedSubjects: MutableState<List<SubjectItem>>,
    private val selectedClass: MutableState<ClassItem?>,
    private val selectedSubject: MutableState<SubjectItem?>,
    private val summaryList: MutableState<List<AttendanceSummaryItem>>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Emits one item per label in this fixed order, and the label string itself is what gets
        // stored as the filter. For example, tapping the second item writes "Today". The filter is
        // written before loadData is called, and loadData receives that same selectedDateFilter
        // state.
        listOf("All Time", "Today", "Last 7 Days", "Last 30 Days").forEach { filter: String ->
            DropdownMenuItem(
                text = {
                    Text(
                        text = filter
                    )
                },
                onClick = {
                    writeSelectedDateFilter(selectedDateFilter, filter)
                    writeDateDropdownExpanded(dateDropdownExpanded, false)
                    loadData(
                        coroutineScope = coroutineScope,
                        apiClient = apiClient,
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        assignedClasses = assignedClasses,
                        assignedSubjects = assignedSubjects,
                        selectedDateFilter = selectedDateFilter,
                        selectedClass = selectedClass,
                        selectedSubject = selectedSubject,
                        summaryList = summaryList
                    )
                }
            )
        }
    }
}
