/*
 * Draws the heading above one day's lectures. It shows the selected day's name with only its first
 * letter capitalised, followed by the number of lectures that day.
 */
package com.peltetia.teacher.ui.screens.timetable

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peltetia.teacher.data.model.TimetableItem

@Composable
fun LazyItemScope.DayScheduleHeader(
    daySchedules: List<TimetableItem>,
    selectedDay: State<String>
) {
    // For selectedDay "MONDAY" and three items the text reads "Monday Lectures (3)". Reading
    // selectedDay.value here redraws the header when the day changes.
    Text(
        text     = "${selectedDay.value.lowercase().replaceFirstChar { it.uppercase() }} Lectures (${daySchedules.size})",
        modifier = Modifier.padding(vertical = 4.dp),
        color    = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style    = MaterialTheme.typography.labelLarge
    )
}
