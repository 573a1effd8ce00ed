/*
 * Wraps a profile load as a reusable no-argument callback. Each invoke passes the captured scope,
 * client, student, class and subject identifiers, plus the loading, error and profile state
 * holders, to loadProfile. Nothing is cached between calls, so every invoke makes a new
 * loadProfile call.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.StudentProfileItem
import kotlinx.coroutines.CoroutineScope

class LoadProfileAction(
    private val coroutineScope: CoroutineScope,
    private val apiClient: ApiClient,
    private val studentId: String,
    private val classId: String,
    private val subjectId: String,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val profile: MutableState<StudentProfileItem?>
) : () -> Unit {
    override fun invoke() {
        loadProfile(
            coroutineScope,
            apiClient,
            studentId,
            classId,
            subjectId,
            isLoading,
            errorMessage,
            profile
        )
    }
}
