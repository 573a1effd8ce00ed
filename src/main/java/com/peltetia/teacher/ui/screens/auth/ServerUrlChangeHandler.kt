package com.peltetia.teacher.ui.screens.auth

internal class ServerUrlChangeHandler(
    private val serverUrl: androidx.compose.runtime.MutableState<String>
) : Function1<String, kotlin.Unit> {
    override fun invoke(it: String) {
        // This only records the typed text. The client keeps its base URL until
        // ApplyServerUrlHandler runs.
        serverUrl.value = it
    }
}
