/*
 * Fills a card's column with an error message: a red warning icon, a bold title, a centred
 * description and a Retry button. Pressing Retry asks the view model to reload the timetable with
 * the flag true, the same call loadTimetableAction makes.
 */
package com.peltetia.teacher.ui.screens.timetable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peltetia.teacher.ui.theme.AccentRed
import com.peltetia.teacher.ui.theme.PrimaryIndigo

@Composable
internal fun ColumnScope.ErrorCardContent(
    errorTitle: String, errorDesc: String, viewModel: TimetableViewModel
) {
    // Inside the 24 dp padding, spacers of 12, 6 and 18 dp separate the icon, title, description
    // and button.
    Column(
        modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top
    ) {
        // The icon has no content description, so accessibility services skip it and the title
        // carries the message.
        Icon(Icons.Default.Warning, null, modifier = Modifier.size(44.dp), tint = AccentRed)
        Spacer(Modifier.height(12.dp))
        Text(errorTitle, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(errorDesc, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(18.dp))
        // Nothing here disables the button, so each tap starts another loadTimetable(true) call.
        Button(
            onClick = { viewModel.loadTimetable(true) },
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryIndigo)
        ) { Text("Retry") }
    }
}
