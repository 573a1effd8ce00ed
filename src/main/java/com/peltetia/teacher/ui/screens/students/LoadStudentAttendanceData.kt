package com.peltetia.teacher.ui.screens.students

/**
 * Packages the loader as a no-arg callback. It passes the MutableState holders rather than their
 * values, so each call to loadData sees whatever class, subject and date filters hold at that
 * moment.
 */
internal class LoadStudentAttendanceData(
    private val coroutineScope: kotlinx.coroutines.CoroutineScope, private val apiClient: com.peltetia.teacher.data.api.ApiClient, private val isLoading: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>, private val assignedClasses: androidx.compose.runtime.MutableState<List<com.peltetia.teacher.data.model.ClassItem>>,
    private val assignedSubjects: androidx.compose.runtime.MutableState<List<com.peltetia.teacher.data.model.SubjectItem>>, private val selectedDateFilter: androidx.compose.runtime.MutableState<String>,
    private val selectedClass: androidx.compose.runtime.MutableState<com.peltetia.teacher.data.model.ClassItem?>, private val selectedSubject: androidx.compose.runtime.MutableState<com.peltetia.teacher.data.model.SubjectItem?>,
    private val summaryList: androidx.compose.runtime.MutableState<List<com.peltetia.teacher.data.model.AttendanceSummaryItem>>
) : Function0<Unit> {
    override fun invoke() = loadData(coroutineScope, apiClient, isLoading, errorMessage, assignedClasses, assignedSubjects, selectedDateFilter, selectedClass, selectedSubject, summaryList)
}
