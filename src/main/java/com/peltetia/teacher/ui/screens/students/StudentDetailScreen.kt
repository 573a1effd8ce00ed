/*
 * Shows one student's attendance profile, optionally narrowed to a class and a subject, and lets
 * the user export it as CSV. StudentDetailScreen keeps the profile, loading, exporting, error and
 * tab state in remembered MutableState holders. It hands those holders to the top-level
 * loadProfile and handleExportCsv functions, which launch coroutines on the screen's scope and
 * write results back, so the UI recomposes when a request finishes. A load runs on entry, whenever
 * studentId, classId or subjectId change, and on refresh or retry, and each new load cancels the
 * previous Job. The body switches between a spinner, an error with retry, and the profile content,
 * whose two tabs are drawn by SubjectAttendanceCard and AttendanceHistoryItemCard.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import android.content.Context
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.StudentHistoryRecordItem
import com.peltetia.teacher.data.model.StudentProfileItem
import com.peltetia.teacher.data.model.SubjectAttendanceItem
import com.peltetia.teacher.ui.components.RenaissanceTopBar
import com.peltetia.teacher.ui.theme.AccentAmber
import com.peltetia.teacher.ui.theme.AccentGreen
import com.peltetia.teacher.ui.theme.AccentRed
import com.peltetia.teacher.ui.theme.AccentTeal
import com.peltetia.teacher.ui.theme.PrimaryIndigo
import com.peltetia.teacher.ui.theme.PrimaryIndigoLight
import com.peltetia.teacher.util.CsvShareHelper
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * classId and subjectId are passed unchanged to both the profile request and the CSV request.
 * subjectName is only a fallback label: it is used when the loaded profile reports no
 * filteredSubjectName, or before any profile has loaded.
 */
@Composable
fun StudentDetailScreen(
    studentId: String,
    classId: String? = null,
    subjectId: String? = null,
    subjectName: String? = null,
    apiClient: ApiClient,
    onNavigateBack: () -> Unit
) {
    // The context is read here because composition locals can only be read in composable scope. It
    // is then carried into the export coroutine for CsvShareHelper.
    val context = LocalContext.current
    // This scope is bound to the screen's composition, so leaving the screen cancels any load or
    // export coroutine launched on it.
    val coroutineScope = rememberCoroutineScope()

    // Stays null until the first successful load. loadProfile writes it only on success, so a
    // later failed refresh keeps the previous profile on screen.
    val profile = remember { mutableStateOf<StudentProfileItem?>(null) }
    // Starts true so the first frame shows the spinner instead of the "not available" branch,
    // which would otherwise flash before LaunchedEffect runs.
    val isLoading = remember { mutableStateOf(true) }
    val isExporting = remember { mutableStateOf(false) }
    // Rendered only in the branch where no profile exists. Messages written while a profile is
    // present, from refresh or export, do not appear anywhere on this screen.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Index 0 selects the subject-wise list, and any other value selects the history list (see the
    // when below).
    val selectedTab = remember { mutableStateOf(0) }
    // The server's filtered name wins over the argument. For example, with the profile still null
    // and subjectName "Physics", the label is "Physics". If filteredSubjectName is an empty
    // string, that empty value is used, not subjectName.
    val displaySubjectName: String? =
        (profile.value?.filteredSubjectName ?: subjectName)

    // Holds the Job of the most recent load so the next call can cancel it.
    val loadJob = remember { mutableStateOf<Job?>(null) }
    // The call inside passes eight arguments, so it resolves to the top-level loadProfile function
    // below, not to this no-argument lambda.
    val loadProfile: () -> Unit = {
        // A new load cancels the one still running, so an earlier response cannot overwrite it.
        loadJob.value?.cancel()
        loadJob.value = loadProfile(coroutineScope, apiClient, studentId, classId, subjectId, isLoading, errorMessage, profile)
    }

    // Restarts when any of the three ids changes. loadProfile launches on coroutineScope, not on
    // the effect's own scope, so the old request is stopped by the loadJob cancel rather than by
    // the effect restart.
    LaunchedEffect(studentId, classId, subjectId) {
        loadProfile()
    }

    // Each click launches a fresh export coroutine through the top-level function, reading the
    // current profile for the file name.
    val handleExportCsv: () -> Unit = {
        handleExportCsv(coroutineScope, apiClient, studentId, classId, subjectId, context, isExporting, profile, errorMessage)
    }

    // The title falls back to "Student Profile" until a profile with a name arrives. Refresh goes
    // through the same loadProfile lambda, so it also cancels any load still running.
    Scaffold(
        topBar = {
            RenaissanceTopBar(
                title = profile.value?.name ?: "Student Profile",
                showBack = true,
                onBack = onNavigateBack,
                onRefresh = { loadProfile() }
            )
        }
    ) { scaffoldPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(scaffoldPadding)
        ) {
            // The spinner appears only while loading with no profile yet. A refresh over an
            // existing profile keeps the old content visible with no indicator here.
            if (isLoading.value && profile.value == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = PrimaryIndigo)
                }
            } else if (profile.value == null) {
                // Reached once a load has ended without ever storing a profile. Without an
                // errorMessage, the generic text is shown.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(errorMessage.value ?: "Student profile not available.", color = AccentRed, fontSize = 14.sp)
                        Spacer(Modifier.height(12.dp))
                        // Retry reuses the same lambda as refresh, so it cancels any load still
                        // pending before starting a new one.
                        Button(onClick = loadProfile) {
                            Text("Retry")
                        }
                    }
                }
            } else {
                // Non-null here because the two branches above handle a null profile.
                val prof = profile.value!!
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Student Info Header Card
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(18.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = prof.name ?: "Unknown Student",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = "USN: ${prof.usn ?: "-"}",
                                color = PrimaryIndigo,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                            // Prefers the class the profile was filtered to, otherwise the first
                            // listed class. If both are absent, the header reads "Student Details"
                            // and the semester line is hidden.
                            val targetClass = prof.filteredClass ?: prof.classDetails?.firstOrNull()
                            
                            Spacer(Modifier.height(10.dp))
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(
                                        Brush.horizontalGradient(listOf(AccentGreen, AccentTeal))
                                    )
                                    .padding(12.dp)
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    Text(
                                        text = targetClass?.name ?: "Student Details",
                                        color = Color.White,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    if (targetClass != null) {
                                        Text(
                                            text = "Semester: ${targetClass.semester ?: "-"}",
                                            color = Color.White.copy(alpha = 0.85f),
                                            fontSize = 10.sp
                                        )
                                    }
                                    // The first branch shows a non-blank filteredSubjectName. The
                                    // second can only show subjectName when filteredSubjectName is
                                    // null, because displaySubjectName equals filteredSubjectName
                                    // whenever that is non-null. A blank filtered name therefore
                                    // shows no subject line at all.
                                    if (!prof.filteredSubjectName.isNullOrBlank()) {
                                        Text(
                                            text = "Subject: ${prof.filteredSubjectName}",
                                            color = PrimaryIndigoLight,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                    } else if (!displaySubjectName.isNullOrBlank()) {
                                        Text(
                                            text = "Subject: $displaySubjectName",
                                            color = PrimaryIndigoLight,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                    }
                                    // The mentor row appears only when the chosen class carries a
                                    // mentor name.
                                    if (targetClass?.mentorName != null) {
                                        Row {
                                            Text(
                                                text = "Mentor: ",
                                                color = Color.White.copy(alpha = 0.7f),
                                                fontSize = 10.sp
                                            )
                                            Text(
                                                text = targetClass.mentorName,
                                                color = Color.White,
                                                fontSize = 10.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                            }
                            
                            Spacer(Modifier.height(14.dp))
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                            Spacer(Modifier.height(12.dp))

                            // Attendance Metrics summary grid
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceAround
                            ) {
                                // A null percentage counts as 0 and values are clamped to 0..100.
                                // For example, 104.3 shows as "100.0%", and null shows as "0.0%"
                                // in red.
                                val attPct = (prof.overallPercentage ?: 0.0).coerceIn(0.0, 100.0)
                                // At least 75 is green, at least 60 is amber, and anything lower
                                // is red. The colour uses the unrounded value, so 74.96 is amber
                                // while its label prints as "75.0%".
                                val metricColor = when {
                                    attPct >= 75.0 -> AccentGreen
                                    attPct >= 60.0 -> AccentAmber
                                    else -> AccentRed
                                }
                                // Locale.US keeps the decimal separator a dot whatever the device
                                // locale is.
                                StatMini(label = "Attendance", value = "${String.format(Locale.US, "%.1f", attPct)}%", color = metricColor)
                                StatMini(label = "Conducted", value = "${prof.totalConducted ?: 0}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                StatMini(label = "Present", value = "${prof.totalPresent ?: 0}", color = AccentGreen)
                                // Absent turns red only when the count is above zero. A null count
                                // prints and compares as 0.
                                StatMini(label = "Absent", value = "${prof.totalAbsent ?: 0}", color = if ((prof.totalAbsent ?: 0) > 0) AccentRed else MaterialTheme.colorScheme.onSurfaceVariant)
                            }

                            Spacer(Modifier.height(12.dp))
                            Button(
                                onClick = handleExportCsv,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // While an export is in flight, the button shows a small spinner
                                // in place of its label.
                                if (isExporting.value) {
                                    CircularProgressIndicator(
                                        color = Color.White,
                                        modifier = Modifier.size(18.dp),
                                        strokeWidth = 2.dp
                                    )
                                } else {
                                    Text("Export CSV")
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(14.dp))

                    // Tab Row for "Subject Wise Attendance" vs "Attendance History"
                    TabRow(
                        selectedTabIndex = selectedTab.value,
                        containerColor = MaterialTheme.colorScheme.surface,
                        contentColor = PrimaryIndigo
                    ) {
                        // Tab labels switch to "Subject" and "Records" when the profile is
                        // filtered to a single subject, and use the wider wording otherwise.
                        Tab(
                            selected = selectedTab.value == 0,
                            onClick = { selectedTab.value = 0 },
                            text = {
                                Text(
                                    text = if (prof.filteredSubjectName.isNullOrBlank()) "Subject Wise" else "Subject",
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        )
                        Tab(
                            selected = selectedTab.value == 1,
                            onClick = { selectedTab.value = 1 },
                            text = {
                                Text(
                                    text = if (prof.filteredSubjectName.isNullOrBlank()) "Full History" else "Records",
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        )
                    }

                    Spacer(Modifier.height(10.dp))

                    // Index 0 shows the subject list, and every other index falls to the history
                    // branch.
                    when (selectedTab.value) {
                        0 -> {
                            // Subject Wise
                            if (prof.subjectWiseAttendance.isEmpty()) {
                                // The empty-state text names the subject when one is known, so a
                                // filtered view explains that no records exist for that subject.
                                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                                    Text(
                                        text = if (!displaySubjectName.isNullOrBlank()) {
                                            "No attendance records found for $displaySubjectName."
                                        } else {
                                            "No subject attendance recorded yet."
                                        },
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            } else {
                                // Inside the Column, fillMaxSize takes only the height left below
                                // the header card and tabs, so the list scrolls within that space.
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    items(prof.subjectWiseAttendance) { subject ->
                                        SubjectAttendanceCard(subject = subject)
                                    }
                                    // A trailing spacer leaves room under the last card at the end
                                    // of the scroll.
                                    item { Spacer(Modifier.height(16.dp)) }
                                }
                            }
                        }
                        else -> {
                            // History Records Tab
                            if (prof.attendanceHistory.isEmpty()) {
                                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                                    Text(
                                        text = if (!displaySubjectName.isNullOrBlank()) {
                                            "No attendance records found for $displaySubjectName."
                                        } else {
                                            "No attendance sessions recorded yet."
                                        },
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            } else {
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Records are shown in the order the server returned them,
                                    // with no sorting here.
                                    items(prof.attendanceHistory) { record ->
                                        AttendanceHistoryItemCard(record = record)
                                    }
                                    item { Spacer(Modifier.height(16.dp)) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the value above its label, both centred, for one cell of the metrics row.
 */
@Composable
private fun StatMini(label: String, value: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = value, color = color, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}

/**
 * Colours come from the raw percentage, using the same 75 and 60 thresholds as the header but
 * without clamping. For example, 82.5 gives a green "82.5%" chip and a bar filled to 0.825.
 */
@Composable
fun SubjectAttendanceCard(subject: SubjectAttendanceItem) {
    val pct = subject.percentage
    // Declared without initialisers; every branch of the when below assigns both, which lets them
    // stay val.
    val statusBg: Color
    val statusColor: Color

    when {
        pct >= 75.0 -> {
            statusBg = AccentGreen.copy(alpha = 0.15f)
            statusColor = AccentGreen
        }
        pct >= 60.0 -> {
            statusBg = AccentAmber.copy(alpha = 0.15f)
            statusColor = AccentAmber
        }
        else -> {
            statusBg = AccentRed.copy(alpha = 0.15f)
            statusColor = AccentRed
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = subject.subjectName ?: "Subject",
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Code: ${subject.subjectCode ?: "-"}",
                        color = PrimaryIndigo,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // Status badge chip
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(statusBg)
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = String.format("%.1f%%", pct),
                        color = statusColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }

            Spacer(Modifier.height(10.dp))

            LinearProgressIndicator(
                progress = { (pct / 100.0).toFloat().coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = statusColor,
                trackColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
            )

            Spacer(Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("Conducted: ${subject.totalConducted}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                Text("Present: ${subject.totalPresent}", color = AccentGreen, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                // Absent is red only when positive, matching the overall metric in the header.
                Text("Absent: ${subject.totalAbsent}", color = if (subject.totalAbsent > 0) AccentRed else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * Only a status equal to "PRESENT", ignoring case, counts as present. Any other value, such as
 * "LATE", is drawn as ABSENT in red.
 */
@Composable
fun AttendanceHistoryItemCard(record: StudentHistoryRecordItem) {
    val isPresent = record.status.equals("PRESENT", ignoreCase = true)
    val statusBg = (if (isPresent) AccentGreen else AccentRed).copy(alpha = 0.15f)
    val statusColor = if (isPresent) AccentGreen else AccentRed

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = record.subjectName ?: "Session",
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(2.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = record.sessionDate ?: "-",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "• ${record.sessionTime ?: "-"}",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // The session line is hidden both when the code is null and when it is the "-"
                // placeholder.
                if (record.sessionCode != null && record.sessionCode != "-") {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = "Session: ${record.sessionCode}",
                        fontSize = 11.sp,
                        color = PrimaryIndigo
                    )
                }
            }

            // Status chip
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(statusBg)
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            ) {
                Text(
                    text = if (isPresent) "PRESENT" else "ABSENT",
                    color = statusColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
    }
}

/**
 * Returns the launched Job so the caller can cancel it when a newer load starts. The loading flag
 * is raised and the old error cleared before the request.
 */
fun loadProfile(
    coroutineScope: CoroutineScope,
    apiClient: ApiClient,
    studentId: String,
    classId: String?,
    subjectId: String?,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    profile: MutableState<StudentProfileItem?>
): Job {
    return coroutineScope.launch {
        isLoading.value = true
        errorMessage.value = null
        try {
            // Passes the optional class and subject filters straight through; null means that
            // filter is not applied.
            val res = apiClient.reportApi.getStudentProfile(
                studentId = studentId,
                classId = classId,
                subjectId = subjectId
            )
            // Both an HTTP success and a non-null data field are required. A 200 response with no
            // data falls to the else branch, so its message reads "(200)".
            if (res.isSuccessful && res.body()?.data != null) {
                profile.value = res.body()!!.data
            } else {
                errorMessage.value = "Failed to load student details (${res.code()})"
            }
        } catch (e: Exception) {
            // Any thrown exception becomes the error text, with a generic fallback when it carries
            // no message.
            errorMessage.value = e.message ?: "An error occurred"
        } finally {
            // Runs on success, failure and exception alike, so the spinner branch cannot stay up
            // after a request ends.
            isLoading.value = false
        }
    }
}

// CSV Export logic
fun handleExportCsv(
    coroutineScope: CoroutineScope,
    apiClient: ApiClient,
    studentId: String,
    classId: String?,
    subjectId: String?,
    context: Context,
    isExporting: MutableState<Boolean>,
    profile: MutableState<StudentProfileItem?>,
    errorMessage: MutableState<String?>
) {
    // Unlike loadProfile, no Job is returned and nothing cancels an earlier export. The flag
    // drives only the button's spinner.
    coroutineScope.launch {
        isExporting.value = true
        try {
            val res = apiClient.reportApi.downloadStudentCsv(
                studentId = studentId,
                classId = classId,
                subjectId = subjectId
            )
            // Requires a successful status and a body before anything is written.
            if (res.isSuccessful && res.body() != null) {
                // Uses the loaded USN when available, otherwise the raw studentId, so an export
                // started before the profile loads still gets a name.
                val studentUsn = profile.value?.usn ?: studentId
                // BASIC_ISO_DATE gives eight digits with no separators, giving names like
                // "Attendance_Student_<usn>_<yyyyMMdd>.csv".
                val dateStr = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
                val fileName = "Attendance_Student_${studentUsn}_$dateStr.csv"
                // Hands the context, response body and built file name to CsvShareHelper.
                CsvShareHelper.saveAndShareCsv(context, res.body()!!, fileName)
            } else {
                // The HTTP status code is put in the message so a failed export can be told apart
                // from a failed profile load.
                errorMessage.value = "Failed to export student CSV (${res.code()})"
            }
        } catch (e: Exception) {
            errorMessage.value = "Export failed: ${e.message}"
        } finally {
            // Resets the flag after success, HTTP failure or exception, so the button always
            // returns to its "Export CSV" label.
            isExporting.value = false
        }
    }
}
