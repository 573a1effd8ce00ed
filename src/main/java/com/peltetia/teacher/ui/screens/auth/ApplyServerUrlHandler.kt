/*
 * A no-argument callback that points the API client at the typed server URL and then clears the
 * flag that shows the server settings.
 */
package com.peltetia.teacher.ui.screens.auth

import androidx.compose.runtime.MutableState
import com.peltetia.teacher.data.api.ApiClient

internal class ApplyServerUrlHandler(
    private val apiClient: ApiClient,
    private val serverUrl: MutableState<String>,
    private val showServerConfig: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        apiClient.updateBaseUrl(serverUrl.value)
        showServerConfig.value = false
    }
}
