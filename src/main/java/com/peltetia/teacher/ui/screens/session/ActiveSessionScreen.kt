/*
 * Shows one live session held by the shared SessionViewModel: its code, class and subject, present
 * count, beacon status, an End Session button and the marked students. The screen asks the view
 * model to load the given id and afterwards only reads uiState. The end button passes the
 * onSessionEnded callback into endSession.
 */
package com.peltetia.teacher.ui.screens.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peltetia.teacher.R
import com.peltetia.teacher.ui.components.RenaissanceTopBar
import com.peltetia.teacher.ui.theme.AccentGreen
import com.peltetia.teacher.ui.theme.AccentRed
import java.util.Locale

@Composable
fun ActiveSessionScreen(
    viewModel: SessionViewModel,
    sessionId: String,
    onBack: () -> Unit,
    onSessionEnded: () -> Unit
) {
    val state by viewModel.uiState.collectAsState()
    // Keyed on sessionId, so the load reruns when the id changes or the screen re-enters
    // composition, but not on recomposition.
    LaunchedEffect(sessionId) { viewModel.loadActiveSession(sessionId) }

    Scaffold(topBar = { RenaissanceTopBar(title = "Live Session", showBack = true, onBack = onBack) }) { padding ->
        val session = state.activeSession?.takeIf { it.id == sessionId }
        if (session == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // While loading, a spinner shows; otherwise the view model's error or a fallback
                // text appears.
                if (state.isLoading) CircularProgressIndicator() else Text(state.error ?: "Session not available.", color = AccentRed)
            }
            // Leaves the Scaffold content early, so nothing below is composed without a matching
            // session.
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Session Code", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(session.sessionCode, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                        Text("${session.className.orEmpty()} · ${session.subjectName.orEmpty()}")
                        Text("Status: ${session.status}")
                        Text("Present ${session.presentCount} / ${session.totalEnrolled}", fontWeight = FontWeight.Bold)
                        // Green text shows while the beacon advertises. The red warning appears
                        // only if the session asks for Bluetooth verification, so a session
                        // without it shows neither line.
                        if (state.bleAdvertising) {
                            Text(stringResource(R.string.ble_active), color = AccentGreen)
                        } else if (session.bluetoothVerificationEnabled) {
                            Text("BLE beacon not advertising", color = AccentRed)
                        }
                    }
                }
            }
            // Success and error messages each get their own list item, and each appears only while
            // set.
            state.successMsg?.let { item { Text(it, color = AccentGreen) } }
            state.error?.let { item { Text(it, color = AccentRed) } }
            // Compared case-insensitively; any other status hides the End Session button.
            if (session.status.equals("ACTIVE", ignoreCase = true)) {
                item {
                    Button(
                        onClick = { viewModel.endSession(onSessionEnded) },
                        enabled = !state.isLoading,
                        colors = ButtonDefaults.buttonColors(containerColor = AccentRed),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("End Session") }
                }
            }
            item { Text("Marked Students (${state.attendees.size})", fontWeight = FontWeight.Bold) }
            // Rows are keyed by record id, which must be unique within attendees because
            // LazyColumn rejects duplicate keys.
            items(state.attendees, key = { it.id }) { record ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(record.studentName ?: "Student", fontWeight = FontWeight.SemiBold)
                        // Null parts are dropped before joining; e.g. usn U1, distance 12.6 and a
                        // BLE check at -67 gives "U1 · 13 m · BLE -67 dBm".
                        Text(
                            listOfNotNull(
                                record.usn,
                                record.distanceFromTeacher?.let { String.format(Locale.US, "%.0f m", it) },
                                if (record.bleVerified) "BLE ${record.bleRssi ?: ""} dBm" else null
                            ).joinToString(" · "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    /**
                     * PRESENT in any letter case shows green; every other status shows red.
                     */
                    Text(record.status, color = if (record.status.equals("PRESENT", true)) AccentGreen else AccentRed)
                }
            }
        }
    }
}
