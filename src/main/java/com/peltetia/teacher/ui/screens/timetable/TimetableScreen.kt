package com.peltetia.teacher.ui.screens.timetable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peltetia.teacher.R
import com.peltetia.teacher.data.model.ResourceState
import com.peltetia.teacher.data.model.TimetableItem
import com.peltetia.teacher.ui.components.RenaissanceTopBar

private val days = listOf("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY")

@Composable
fun TimetableScreen(viewModel: TimetableViewModel, onBack: () -> Unit) {
    val state = viewModel.timetableState.collectAsState().value
    val cached = viewModel.cachedSchedules.collectAsState().value
    val selectedDay = viewModel.selectedDay.collectAsState()
    val isRefreshing = viewModel.isRefreshing.collectAsState().value

    Scaffold(
        topBar = {
            RenaissanceTopBar(
                title = stringResource(R.string.title_timetable),
                showBack = true,
                onBack = onBack,
                onRefresh = loadTimetableAction(viewModel)
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            ScrollableTabRow(selectedTabIndex = days.indexOf(selectedDay.value).coerceAtLeast(0), edgePadding = 8.dp) {
                days.forEach { day ->
                    Tab(
                        selected = selectedDay.value == day,
                        onClick = { viewModel.selectDay(day) },
                        text = { Text(day.take(3)) }
                    )
                }
            }
            if (isRefreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
            when (state) {
                is ResourceState.Success -> {
                    val daySchedules = state.data.filter { it.getDisplayDay() == selectedDay.value }
                    LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        item { TimetableListSpacer() }
                        timetableDayItems(daySchedules, selectedDay)
                    }
                }
                is ResourceState.Empty -> Column(
                    Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(state.message, textAlign = TextAlign.Center)
                    Button(onClick = loadTimetableAction(viewModel)) { CheckAgainLabel() }
                }
                is ResourceState.AuthError -> ErrorCardContent("Session Expired", state.message, viewModel)
                is ResourceState.ServerError -> ErrorCardContent("Server Error", state.message, viewModel)
                is ResourceState.NetworkError, is ResourceState.Timeout -> Column(
                    Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(state.getErrorMessageOrNull().orEmpty(), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.error)
                    Button(onClick = loadTimetableAction(viewModel)) { RetryConnectionLabel() }
                }
                else -> if (cached.isEmpty()) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(24.dp))
            }
        }
    }
}

@Composable
fun TimetableCard(item: TimetableItem) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.subjectName ?: item.subjectCode ?: "Lecture", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(item.getDisplayClass(), color = MaterialTheme.colorScheme.primary)
            Text("${item.getDisplayTime()} · ${item.getDisplayPeriod()}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            item.roomNumber?.let { Text("Room $it", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
