/*
 * Draws two tabs that share one integer state. Clicking a tab writes its index into selectedTab: 0
 * for the subject breakdown and 1 for the date history. A tab shows as selected only while the
 * value equals its index.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.peltetia.teacher.data.model.StudentProfileItem

@Composable
fun TabsContent(
    selectedTab: MutableState<Int>,
    profile: StudentProfileItem
) {
    // Each label shows the size of its list; for example, three subject entries give "Subject
    // Breakdown (3)". A value other than 0 or 1 selects neither tab.
    Tab(
        selected = selectedTab.value == 0,
        onClick = { selectedTab.value = 0 },
        text = {
            Text(
                text = "Subject Breakdown (${profile.subjectWiseAttendance.size})",
                fontWeight = FontWeight.SemiBold
            )
        }
    )

    Tab(
        selected = selectedTab.value == 1,
        onClick = { selectedTab.value = 1 },
        text = {
            Text(
                text = "Date History (${profile.attendanceHistory.size})",
                fontWeight = FontWeight.SemiBold
            )
        }
    )
}
