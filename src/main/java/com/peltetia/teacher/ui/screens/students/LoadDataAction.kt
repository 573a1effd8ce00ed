/*
 * Packs the screen's loading inputs and state holders into a no-argument callable that passes them
 * to loadData in a fixed order.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState

import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.AttendanceSummaryItem
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.SubjectItem

import kotlinx.coroutines.CoroutineScope

/**
 * Holds MutableState references rather than values, so each invocation hands over holders whose
 * current values are read only when loadData runs. For example, a filter changed after
 * construction is seen by the next call.
 */
internal class LoadDataAction(
    private val scope: CoroutineScope,
    private val client: ApiClient,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val assignedClasses: MutableState<List<ClassItem>>,
    private val assignedSubjects: MutableState<List<SubjectItem>>,
    private val selectedDateFilter: MutableState<String>,
    private val selectedClass: MutableState<ClassItem?>,
    private val selectedSubject: MutableState<SubjectItem?>,
    private val summaryList: MutableState<List<AttendanceSummaryItem>>
) : () -> Unit {
    override fun invoke() {
        loadData(
            scope,
            client,
            isLoading,
            errorMessage,
            assignedClasses,
            assignedSubjects,
            selectedDateFilter,
            selectedClass,
            selectedSubject,
            summaryList
        )
    }
}
