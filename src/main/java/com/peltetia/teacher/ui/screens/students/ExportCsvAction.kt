/*
 * Packages everything a CSV export needs into a no-argument function object, so it can be passed
 * wherever a () -> Unit callback is expected. Each invoke call forwards the same captured scope,
 * client, three identifiers, context and three state holders to handleExportCsv.
 */
package com.peltetia.teacher.ui.screens.students

import android.content.Context
import androidx.compose.runtime.MutableState
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.StudentProfileItem
import kotlinx.coroutines.CoroutineScope

class ExportCsvAction(
    private val coroutineScope: CoroutineScope,
    private val apiClient: ApiClient,
    private val studentId: String,
    private val classId: String,
    private val subjectId: String,
    private val context: Context,
    private val isExporting: MutableState<Boolean>,
    private val profile: MutableState<StudentProfileItem?>,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        handleExportCsv(
            coroutineScope,
            apiClient,
            studentId,
            classId,
            subjectId,
            context,
            isExporting,
            profile,
            errorMessage
        )
    }
}
