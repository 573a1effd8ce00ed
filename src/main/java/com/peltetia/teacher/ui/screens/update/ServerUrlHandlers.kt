package com.peltetia.teacher.ui.screens.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.peltetia.teacher.data.api.ApiClient

internal class ServerUrlChangeHandler(
    private val serverUrl: MutableState<String>,
    private val saveSuccess: MutableState<Boolean>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // Editing again hides the "saved" confirmation until the next save.
        serverUrl.value = it
        saveSuccess.value = false
    }
}

internal class SaveServerUrlClick(
    private val apiClient: ApiClient,
    private val serverUrl: MutableState<String>,
    private val saveSuccess: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Surrounding whitespace is dropped before the client takes the URL.
        apiClient.updateBaseUrl(serverUrl.value.trim())
        saveSuccess.value = true
    }
}

// The save button's label, held once so every composition shares one lambda instance.
internal object ServerUrlLabels {
    val save: @Composable RowScope.() -> Unit = { Text("Save") }
}
