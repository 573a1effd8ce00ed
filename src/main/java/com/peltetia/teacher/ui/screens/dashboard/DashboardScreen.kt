/*
 * Renders the dashboard from the single uiState flow of DashboardViewModel. It shows a profile
 * card with the current position, loading and error feedback, either the running session or a
 * start button, links to other screens, and the assigned classes and subjects. Every navigation
 * action arrives as a callback from the caller. The screen itself only asks the view model to
 * refresh, from the top bar and on re-entry.
 */
package com.peltetia.teacher.ui.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peltetia.teacher.R
import com.peltetia.teacher.data.model.ResourceState
import com.peltetia.teacher.ui.components.RenaissanceTopBar
import com.peltetia.teacher.ui.theme.AccentAmber
import com.peltetia.teacher.ui.theme.AccentGreen
import com.peltetia.teacher.ui.theme.AccentRed
import java.util.Locale

/**
 * Apart from the saved re-entry flag, everything shown is read from the collected state, so the
 * screen redraws on each new emission.
 */
@Composable
fun DashboardScreen(
    viewModel: DashboardViewModel,
    onCreateSession: () -> Unit,
    onOpenActiveSession: (String) -> Unit,
    onOpenHistory: () -> Unit,
    onOpenTimetable: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenStudentAttendance: () -> Unit,
    onLogout: () -> Unit
) {
    val state by viewModel.uiState.collectAsState()
    // The view model loads when created; coming back to the dashboard, e.g. after a session
    // ended, reloads it.
    var shown by rememberSaveable { mutableStateOf(false) }
    // rememberSaveable is used, not remember, because the flag must survive this destination
    // leaving composition while it sits on the back stack. The flag is also restored after a
    // configuration change, which therefore triggers a refresh too.
    LaunchedEffect(Unit) { if (shown) viewModel.refreshDashboard() else shown = true }

    Scaffold(
        topBar = {
            RenaissanceTopBar(
                title = stringResource(R.string.title_dashboard),
                onRefresh = viewModel::refreshDashboard,
                onSettings = onOpenSettings,
                onLogout = onLogout
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            DashboardCard {
                Text(state.teacherName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(state.department, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    state.currentLocation?.let {
                        // Locale.US keeps a dot as the decimal separator; e.g. 12.971598,
                        // 77.594566 with accuracy 8.4 prints "Location: 12.97160, 77.59457 (±8
                        // m)".
                        String.format(Locale.US, "Location: %.5f, %.5f (±%.0f m)", it.latitude, it.longitude, it.accuracy)
                    } ?: "Waiting for GPS fix…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The indicator sits above the cards rather than replacing them, so earlier data stays
            // readable during a refresh.
            if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.errorMessage?.let { message ->
                // Cached data left on screen is a warning; nothing to show is an error.
                Text(message, color = if (state.useCachedData) AccentAmber else AccentRed)
                // An auth error offers a fresh login by calling the same logout callback as the
                // top bar.
                if (state.isAuthError) TextButton(onClick = onLogout) { Text("Log In Again") }
            }

            val session = state.activeSession
            // The screen shows either the running session with a link to its live screen, or the
            // button to start one, never both.
            if (session != null) {
                DashboardCard {
                    Text("Active Session", color = AccentGreen, fontWeight = FontWeight.Bold)
                    Text("Code: ${session.sessionCode}", style = MaterialTheme.typography.titleMedium)
                    Text("${session.className.orEmpty()} · ${session.subjectName.orEmpty()}")
                    Text("Present ${session.presentCount} / ${session.totalEnrolled}")
                    Button(onClick = { onOpenActiveSession(session.id) }) { Text("Open Live Session") }
                }
            } else {
                Button(onClick = onCreateSession, modifier = Modifier.fillMaxWidth()) { Text("Start Attendance Session") }
            }

            OutlinedButton(onClick = onOpenTimetable, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.title_timetable)) }
            OutlinedButton(onClick = onOpenHistory, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.title_history)) }
            OutlinedButton(onClick = onOpenStudentAttendance, modifier = Modifier.fillMaxWidth()) { Text("Student Attendance") }

            DashboardCard {
                // The count comes from the list, so it can read 0 while EmptyText below shows the
                // state's message.
                Text("Assigned Classes (${state.assignedClasses.size})", fontWeight = FontWeight.Bold)
                EmptyText(state.classesState)
                state.assignedClasses.forEach {
                    // Without a displayName, the label is built from semester and section; e.g.
                    // semester 5, section A and 40 students gives "Sem 5 A · 40 students".
                    Text("${it.displayName ?: "Sem ${it.semester} ${it.section}"} · ${it.studentCount} students")
                }
            }
            DashboardCard {
                Text("Assigned Subjects (${state.assignedSubjects.size})", fontWeight = FontWeight.Bold)
                EmptyText(state.subjectsState)
                state.assignedSubjects.forEach { Text("${it.code} - ${it.name}") }
            }
        }
    }
}

/**
 * Only the Empty state prints anything; every other state renders nothing here.
 */
@Composable
private fun EmptyText(state: ResourceState<*>) {
    if (state is ResourceState.Empty) Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Shared card frame for the dashboard: full width, rounded, surface colour, and a column with 4 dp
 * between children, so callers pass only the rows.
 */
@Composable
private fun DashboardCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}
