/*
 * Has the same constructor and body as LoadProfileAction, so invoking it calls loadProfile with
 * identical arguments, and a retry repeats the first load. It keeps references to the state
 * holders rather than copies of their values, so any change made through them is seen by whoever
 * created them.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.StudentProfileItem
import kotlinx.coroutines.CoroutineScope

class RetryLoadProfileAction(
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
