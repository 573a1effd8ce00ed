/*
 * Renders an editable API base URL with a save button, plus a success message once saving
 * succeeds, inside a caller-supplied Column. The caller owns the serverUrl and saveSuccess states.
 * Both are read during composition, so changing either recomposes this card. Text edits go to
 * ServerUrlChangeHandler and button clicks go to SaveServerUrlClick. Both receive the same two
 * states, and the click also receives apiClient.
 */
package com.peltetia.teacher.ui.screens.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.ui.theme.AccentGreen
import com.peltetia.teacher.ui.theme.PrimaryIndigo

/** Card content for editing and saving the API base URL. */
@Composable
internal fun ColumnScope.UpdateDialogServerUrlContent(
    serverUrl: MutableState<String>,
    saveSuccess: MutableState<Boolean>,
    apiClient: ApiClient,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "API Base URL",
            modifier = Modifier,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = null,
            fontSize = 12.sp
        )
        Spacer(modifier = Modifier.height(6.dp))
        // Because remember has no keys, the handler is built once and kept across recompositions,
        // so it keeps the first serverUrl and saveSuccess objects it was given.
        val onServerUrlChange = remember {
            ServerUrlChangeHandler(serverUrl, saveSuccess)
        }
        // The field always shows serverUrl.value, so typed text appears only after
        // onServerUrlChange writes it back into that state.
        OutlinedTextField(
            value = serverUrl.value,
            onValueChange = onServerUrlChange,
            modifier = Modifier.fillMaxWidth(),
            readOnly = false,
            isError = false,
            singleLine = true
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Unlike the remembered change handler, a new click object is built on every recomposition
        // from the current apiClient and states.
        Button(
            onClick = SaveServerUrlClick(apiClient, serverUrl, saveSuccess),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryIndigo),
            content = ServerUrlLabels.save
        )
        // Reading saveSuccess during composition ties the confirmation's visibility to that state.
        // Leaving the Column early skips both the spacer and the confirmation text, so nothing
        // appears below the button until saveSuccess is true.
        if (!saveSuccess.value) {
            return@Column
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "Server URL saved successfully!",
            modifier = Modifier,
            color = AccentGreen,
            textAlign = null,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
