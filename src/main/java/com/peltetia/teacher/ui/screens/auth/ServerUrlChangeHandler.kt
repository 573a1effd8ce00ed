/*
 * A text-change callback that only stores the typed server URL. The API client changes only when
 * ApplyServerUrlHandler runs.
 */
package com.peltetia.teacher.ui.screens.auth

import androidx.compose.runtime.MutableState

internal class ServerUrlChangeHandler(
    private val serverUrl: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        serverUrl.value = it
    }
}
