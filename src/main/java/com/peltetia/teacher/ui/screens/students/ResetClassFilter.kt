/*
 * Callback for the "All Classes" choice. It clears the class filter, closes the dropdown, and then
 * reloads through loadData with the same shared state holders.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.AttendanceSummaryItem
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.SubjectItem
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every holder loadData needs, plus the expanded flag it closes itself. These must be the
 * same instances the screen reads, or the reset will not be visible.
 */
internal class ResetClassFilter(private val selectedClass: MutableState<ClassItem?>, private val classDropdownExpanded: MutableState<Boolean>, private val coroutineScope: CoroutineScope, private val apiClient: ApiClient, private val isLoading: MutableState<Boolean>, private val errorMessage: MutableState<String?>, private val assignedClasses: MutableState<List<ClassItem>>, private val assignedSubjects: MutableState<List<SubjectItem>>, private val selectedDateFilter: MutableState<String>, private val selectedSubject: MutableState<SubjectItem?>, private val summaryList: MutableState<List<AttendanceSummaryItem>>) : Function0<Unit> {
    override fun invoke() {
        // The filter is cleared before the reload because loadData is given this same holder, so
        // it already reads null instead of the previous class.
        selectedClass.value = null
        classDropdownExpanded.value = false
        loadData(coroutineScope, apiClient, isLoading, errorMessage, assignedClasses, assignedSubjects, selectedDateFilter, selectedClass, selectedSubject, summaryList)
    }
}
