package com.peltetia.teacher.ui.screens.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peltetia.teacher.ui.components.RenaissanceTopBar
import java.util.Locale

@Composable
fun CreateSessionScreen(
    viewModel: SessionViewModel,
    onBack: () -> Unit,
    onSessionCreated: (String) -> Unit
) {
    val state by viewModel.uiState.collectAsState()

    Scaffold(topBar = { RenaissanceTopBar(title = "Start Attendance Session", showBack = true, onBack = onBack) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Class", fontWeight = FontWeight.Bold)
            Picker(
                label = state.selectedClass?.let { it.displayName ?: "Sem ${it.semester} ${it.section}" } ?: "Select class",
                options = state.classes,
                optionLabel = { it.displayName ?: "Sem ${it.semester} ${it.section}" },
                onSelect = viewModel::selectClass
            )
            Text("Subject", fontWeight = FontWeight.Bold)
            Picker(
                label = state.selectedSubject?.let { "${it.code} - ${it.name}" } ?: "Select subject",
                options = state.subjects,
                optionLabel = { "${it.code} - ${it.name}" },
                onSelect = viewModel::selectSubject
            )
            Text("Duration", fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(5, 10, 15, 30).forEach { minutes ->
                    FilterChip(
                        selected = state.durationMinutes == minutes,
                        onClick = { viewModel.setDuration(minutes) },
                        label = { Text("$minutes min") }
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Bluetooth verification", modifier = Modifier.weight(1f))
                Switch(checked = state.enableBluetoothVerification, onCheckedChange = viewModel::toggleBluetoothVerification)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    state.currentLocation?.let {
                        String.format(Locale.US, "GPS: %.5f, %.5f (±%.0f m)", it.latitude, it.longitude, it.accuracy)
                    } ?: "Acquiring GPS fix…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = viewModel::fetchLocation) { Text("Refresh") }
            }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = { viewModel.createSession(onSessionCreated) },
                enabled = !state.isLoading,
                modifier = Modifier.fillMaxWidth()
            ) {
                if (state.isLoading) CircularProgressIndicator(Modifier.padding(2.dp)) else Text("Start Session")
            }
        }
    }
}

@Composable
private fun <T> Picker(label: String, options: List<T>, optionLabel: (T) -> String, onSelect: (T) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded.value = true }, modifier = Modifier.fillMaxWidth()) { Text(label) }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(optionLabel(option)) },
                    onClick = {
                        onSelect(option)
                        expanded.value = false
                    }
                )
            }
        }
    }
}
