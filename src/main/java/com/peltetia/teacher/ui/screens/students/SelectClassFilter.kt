/*
 * Callback for picking one class in the dropdown. It stores that class as the filter, closes the
 * dropdown, and then reloads via loadData using the shared state holders.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.AttendanceSummaryItem
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.SubjectItem
import kotlinx.coroutines.CoroutineScope

/**
 * cls is fixed at construction, so each class entry needs its own instance; the remaining holders
 * are forwarded unchanged to loadData.
 */
internal class SelectClassFilter(private val cls: ClassItem, private val selectedClass: MutableState<ClassItem?>, private val classDropdownExpanded: MutableState<Boolean>, private val coroutineScope: CoroutineScope, private val apiClient: ApiClient, private val isLoading: MutableState<Boolean>, private val errorMessage: MutableState<String?>, private val assignedClasses: MutableState<List<ClassItem>>, private val assignedSubjects: MutableState<List<SubjectItem>>, private val selectedDateFilter: MutableState<String>, private val selectedSubject: MutableState<SubjectItem?>, private val summaryList: MutableState<List<AttendanceSummaryItem>>) : Function0<Unit> {
    override fun invoke() {
        // The class is set before loadData runs, so the holder it receives already contains the
        // chosen class.
        selectedClass.value = cls
        classDropdownExpanded.value = false
        loadData(coroutineScope, apiClient, isLoading, errorMessage, assignedClasses, assignedSubjects, selectedDateFilter, selectedClass, selectedSubject, summaryList)
    }
}
