package com.peltetia.teacher.ui.screens.auth

internal class ApplyServerUrlHandler(
    private val apiClient: com.peltetia.teacher.data.api.ApiClient,
    private val serverUrl: androidx.compose.runtime.MutableState<String>,
    private val showServerConfig: androidx.compose.runtime.MutableState<Boolean>
) : Function0<kotlin.Unit> {
    override fun invoke() {
        // The client gets the typed value as it is, and then the server config panel is hidden.
        apiClient.updateBaseUrl(serverUrl.value)
        showServerConfig.value = false
    }
}
