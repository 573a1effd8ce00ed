/*
 * Shows the given subject name as a small, bold, indigo caption with a "Subject: " prefix and a
 * little padding. The name is inserted as-is, so an empty string leaves only the prefix.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peltetia.teacher.ui.theme.PrimaryIndigo

@Composable
fun SubjectLabel(effectiveSubjectName: String) {
    Text(
        text = "Subject: $effectiveSubjectName",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = PrimaryIndigo,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
