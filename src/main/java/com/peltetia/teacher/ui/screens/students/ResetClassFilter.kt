package com.peltetia.teacher.ui.screens.students

/**
 * Handles the "All Classes" entry. It drops the class filter, closes the menu and reloads, and
 * leaves the subject and date filters as they are.
 */
internal class ResetClassFilter(private val selectedClass: androidx.compose.runtime.MutableState<com.peltetia.teacher.data.model.ClassItem?>, private val classDropdownExpanded: androidx.compose.runtime.MutableState<Boolean>, private val coroutineScope: kotlinx.coroutines.CoroutineScope, private val apiClient: com.peltetia.teacher.data.api.ApiClient, private val isLoading: androidx.compose.runtime.MutableState<kotlin.Boolean>, private val errorMessage: androidx.compose.runtime.MutableState<String?>, private val assignedClasses: androidx.compose.runtime.MutableState<List<com.peltetia.teacher.data.model.ClassItem>>, private val assignedSubjects: androidx.compose.runtime.MutableState<List<com.peltetia.teacher.data.model.SubjectItem>>, private val selectedDateFilter: androidx.compose.runtime.MutableState<String>, private val selectedSubject: androidx.compose.runtime.MutableState<com.peltetia.teacher.data.model.SubjectItem?>, private val summaryList: androidx.compose.runtime.MutableState<List<com.peltetia.teacher.data.model.AttendanceSummaryItem>>) : Function0<Unit> {
    override fun invoke() {
        // Clear this before loadData, which is handed this same holder. Otherwise the reload would
        // still see the old class.
        selectedClass.value = null
        classDropdownExpanded.value = false
        loadData(coroutineScope, apiClient, isLoading, errorMessage, assignedClasses, assignedSubjects, selectedDateFilter, selectedClass, selectedSubject, summaryList)
    }
}
