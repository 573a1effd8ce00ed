/*
 * Packages the summary CSV export handler as a () -> Unit object, so it can be passed as an
 * ordinary callback while carrying the coroutine scope, API client, context and shared states.
 */
package com.peltetia.teacher.ui.screens.students

import android.content.Context

import androidx.compose.runtime.MutableState

import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.SubjectItem

import kotlinx.coroutines.CoroutineScope

internal class ExportSummaryCsvAction(
    private val coroutineScope: CoroutineScope,
    private val apiClient: ApiClient,
    private val context: Context,
    private val isExporting: MutableState<Boolean>,
    private val showExportDialog: MutableState<Boolean>,
    private val selectedDateFilter: MutableState<String>,
    private val selectedClass: MutableState<ClassItem?>,
    private val selectedSubject: MutableState<SubjectItem?>,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    /**
     * Each call forwards the same holders rather than snapshots, so selections changed after this
     * object was built still reach the handler; invoke itself has no guard against repeat calls.
     */
    override fun invoke() {
        handleExportSummaryCsv(
            coroutineScope,
            apiClient,
            context,
            isExporting,
            showExportDialog,
            selectedDateFilter,
            selectedClass,
            selectedSubject,
            errorMessage
        )
    }
}
