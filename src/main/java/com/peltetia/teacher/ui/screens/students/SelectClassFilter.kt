package com.peltetia.teacher.ui.screens.students

/**
 * One instance per menu entry, with cls fixed at construction. Picking the class that is already
 * selected still triggers a full reload.
 */
internal class SelectClassFilter(private val cls: com.peltetia.teacher.data.model.ClassItem, private val selectedClass: androidx.compose.runtime.MutableState<com.peltetia.teacher.data.model.ClassItem?>, private val classDropdownExpanded: androidx.compose.runtime.MutableState<Boolean>, private val coroutineScope: kotlinx.coroutines.CoroutineScope, private val apiClient: com.peltetia.teacher.data.api.ApiClient, private val isLoading: androidx.compose.runtime.MutableState<kotlin.Boolean>, private val errorMessage: androidx.compose.runtime.MutableState<String?>, private val assignedClasses: androidx.compose.runtime.MutableState<List<com.peltetia.teacher.data.model.ClassItem>>, private val assignedSubjects: androidx.compose.runtime.MutableState<List<com.peltetia.teacher.data.model.SubjectItem>>, private val selectedDateFilter: androidx.compose.runtime.MutableState<String>, private val selectedSubject: androidx.compose.runtime.MutableState<com.peltetia.teacher.data.model.SubjectItem?>, private val summaryList: androidx.compose.runtime.MutableState<List<com.peltetia.teacher.data.model.AttendanceSummaryItem>>) : Function0<Unit> {
    override fun invoke() {
        // Set before loadData, which receives this same holder and so reads the new class.
        selectedClass.value = cls
        classDropdownExpanded.value = false
        loadData(coroutineScope, apiClient, isLoading, errorMessage, assignedClasses, assignedSubjects, selectedDateFilter, selectedClass, selectedSubject, summaryList)
    }
}
