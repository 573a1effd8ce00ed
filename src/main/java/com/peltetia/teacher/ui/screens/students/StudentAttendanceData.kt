package com.peltetia.teacher.ui.screens.students

import android.content.Context
import androidx.compose.runtime.MutableState
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.AttendanceSummaryItem
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.SubjectItem
import com.peltetia.teacher.util.CsvShareHelper
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Response

fun readSelectedDateFilter(state: MutableState<String>): String = state.value

fun writeSelectedDateFilter(state: MutableState<String>, value: String) { state.value = value }

fun writeDateDropdownExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun writeShowExportDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readAssignedSubjects(state: MutableState<List<SubjectItem>>): List<SubjectItem> = state.value

// Turns a date filter label into an ISO start/end pair; "All Time" gives no bounds.
private fun dateRange(filter: String): Pair<String?, String?> {
    val today = LocalDate.now()
    val days = when (filter) {
        "Today" -> 0L
        "Last 7 Days" -> 6L
        "Last 30 Days" -> 29L
        else -> return null to null
    }
    return today.minusDays(days).toString() to today.toString()
}

// The class and subject lists are fetched only while empty, so a reload refetches just the summary.
fun loadData(
    coroutineScope: CoroutineScope,
    apiClient: ApiClient,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    assignedClasses: MutableState<List<ClassItem>>,
    assignedSubjects: MutableState<List<SubjectItem>>,
    selectedDateFilter: MutableState<String>,
    selectedClass: MutableState<ClassItem?>,
    selectedSubject: MutableState<SubjectItem?>,
    summaryList: MutableState<List<AttendanceSummaryItem>>
) {
    coroutineScope.launch {
        isLoading.value = true
        errorMessage.value = null
        try {
            if (assignedClasses.value.isEmpty()) {
                apiClient.teacherApi.getAssignedClasses().body()?.data?.let { assignedClasses.value = it }
            }
            if (assignedSubjects.value.isEmpty()) {
                apiClient.teacherApi.getAssignedSubjects().body()?.data?.let { assignedSubjects.value = it }
            }
            val (startDate, endDate) = dateRange(selectedDateFilter.value)
            val res = apiClient.reportApi.getAttendanceSummary(
                classId = selectedClass.value?.id,
                subjectId = selectedSubject.value?.id,
                startDate = startDate,
                endDate = endDate
            )
            val data = res.body()?.data
            if (res.isSuccessful && data != null) {
                summaryList.value = data
            } else {
                errorMessage.value = res.body()?.message ?: "Failed to load attendance (HTTP ${res.code()})"
            }
        } catch (e: Exception) {
            errorMessage.value = e.message ?: "An error occurred"
        } finally {
            isLoading.value = false
        }
    }
}

fun handleExportSummaryCsv(
    coroutineScope: CoroutineScope,
    apiClient: ApiClient,
    context: Context,
    isExporting: MutableState<Boolean>,
    showExportDialog: MutableState<Boolean>,
    selectedDateFilter: MutableState<String>,
    selectedClass: MutableState<ClassItem?>,
    selectedSubject: MutableState<SubjectItem?>,
    errorMessage: MutableState<String?>
) = exportCsv(coroutineScope, context, isExporting, showExportDialog, selectedDateFilter, errorMessage, "Summary") { start, end ->
    apiClient.reportApi.downloadSummaryCsv(selectedClass.value?.id, selectedSubject.value?.id, start, end)
}

fun handleExportDateWiseCsv(
    coroutineScope: CoroutineScope,
    apiClient: ApiClient,
    context: Context,
    isExporting: MutableState<Boolean>,
    showExportDialog: MutableState<Boolean>,
    selectedDateFilter: MutableState<String>,
    selectedClass: MutableState<ClassItem?>,
    selectedSubject: MutableState<SubjectItem?>,
    errorMessage: MutableState<String?>
) = exportCsv(coroutineScope, context, isExporting, showExportDialog, selectedDateFilter, errorMessage, "DateWise") { start, end ->
    apiClient.reportApi.downloadDateWiseCsv(selectedClass.value?.id, selectedSubject.value?.id, start, end)
}

// Shared by both exports; the file is named "Attendance_<kind>_<yyyyMMdd>.csv".
private fun exportCsv(
    coroutineScope: CoroutineScope,
    context: Context,
    isExporting: MutableState<Boolean>,
    showExportDialog: MutableState<Boolean>,
    selectedDateFilter: MutableState<String>,
    errorMessage: MutableState<String?>,
    kind: String,
    download: suspend (String?, String?) -> Response<ResponseBody>
) {
    showExportDialog.value = false
    coroutineScope.launch {
        isExporting.value = true
        try {
            val (startDate, endDate) = dateRange(selectedDateFilter.value)
            val res = download(startDate, endDate)
            val body = res.body()
            if (res.isSuccessful && body != null) {
                val dateStr = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
                CsvShareHelper.saveAndShareCsv(context, body, "Attendance_${kind}_$dateStr.csv")
            } else {
                errorMessage.value = "Failed to export CSV (HTTP ${res.code()})"
            }
        } catch (e: Exception) {
            errorMessage.value = "Export failed: ${e.message}"
        } finally {
            isExporting.value = false
        }
    }
}
