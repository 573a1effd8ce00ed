/*
 * Bundles a coroutine scope, the API client and the screen's state holders so the top-level
 * loadData call can be passed wherever a no-argument callback is expected. Each invoke forwards
 * the same holder instances, so loadData works on the state the screen itself reads.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.AttendanceSummaryItem
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.SubjectItem
import kotlinx.coroutines.CoroutineScope

internal class LoadStudentAttendanceData(
    private val coroutineScope: CoroutineScope, private val apiClient: ApiClient, private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>, private val assignedClasses: MutableState<List<ClassItem>>,
    private val assignedSubjects: MutableState<List<SubjectItem>>, private val selectedDateFilter: MutableState<String>,
    private val selectedClass: MutableState<ClassItem?>, private val selectedSubject: MutableState<SubjectItem?>,
    private val summaryList: MutableState<List<AttendanceSummaryItem>>
) : Function0<Unit> {
    /**
     * Arguments are positional and must stay in loadData's parameter order; apart from the scope
     * and client, every argument is a MutableState shared with the caller.
     */
    override fun invoke() = loadData(coroutineScope, apiClient, isLoading, errorMessage, assignedClasses, assignedSubjects, selectedDateFilter, selectedClass, selectedSubject, summaryList)
}
