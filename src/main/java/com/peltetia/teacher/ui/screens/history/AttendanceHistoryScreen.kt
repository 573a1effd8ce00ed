/*
 * Loads and lists the teacher's sessions. Its state is held with remember, so it is rebuilt and
 * fetched again each time the destination is entered. One load lambda serves both the first
 * composition and the top bar's refresh. A when block then picks the spinner, error, empty text or
 * list from the current state.
 */
package com.peltetia.teacher.ui.screens.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.peltetia.teacher.R
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.AttendanceSessionItem
import com.peltetia.teacher.ui.components.RenaissanceTopBar
import kotlinx.coroutines.launch

/** The teacher's past and running sessions; tapping one opens it. */
@Composable
fun AttendanceHistoryScreen(
    apiClient: ApiClient,
    onBack: () -> Unit,
    onOpenSession: (String) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val sessions = remember { mutableStateOf<List<AttendanceSessionItem>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Each call launches a new coroutine in the screen's scope and clears the previous error
    // before fetching.
    val load: () -> Unit = {
        coroutineScope.launch {
            isLoading.value = true
            errorMessage.value = null
            try {
                val res = apiClient.sessionApi.getTeacherSessions()
                val data = res.body()?.data
                // Needs a successful status and a non-null data list. An empty list is a valid
                // result and leads to the empty text below.
                if (res.isSuccessful && data != null) sessions.value = data
                else errorMessage.value = res.body()?.message ?: "Failed to load sessions (HTTP ${res.code()})"
            } catch (e: Exception) {
                // An exception leaves the last loaded list in place and only sets the message.
                errorMessage.value = e.message ?: "Failed to load sessions"
            } finally {
                isLoading.value = false
            }
        }
    }
    // The Unit key runs the first load once each time the screen enters composition.
    LaunchedEffect(Unit) { load() }

    Scaffold(
        topBar = { RenaissanceTopBar(title = stringResource(R.string.title_history), showBack = true, onBack = onBack, onRefresh = load) }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Order matters: the spinner appears only while nothing is loaded yet, so a refresh
            // keeps the list visible, but an error replaces even a loaded list.
            when {
                isLoading.value && sessions.value.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                errorMessage.value != null -> Text(errorMessage.value!!, color = MaterialTheme.colorScheme.error, modifier = Modifier.align(Alignment.Center).padding(24.dp))
                sessions.value.isEmpty() -> Text("No sessions yet.", modifier = Modifier.align(Alignment.Center))
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    content = AttendanceHistoryScreenItems(sessions, onOpenSession)
                )
            }
        }
    }
}
