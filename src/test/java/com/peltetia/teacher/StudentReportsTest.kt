/*
 * Tests the student attendance report and student detail screens: the filter menus, search, CSV
 * export through the share chooser, the colour bands for percentages, and building the detail
 * route. The @Before hook wraps the stub's dispatcher once per test. It logs every report path
 * into asked, fails any path starting with fail, captures each exported CSV into served, and
 * passes JSON answers through edit. Tests change those fields between actions, and pick waits
 * until asked grows, so each filter change is known to have sent a new request before the next
 * assertion.
 */
package com.peltetia.teacher

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.text.TextLayoutResult
import com.peltetia.teacher.ui.navigation.Screen
import com.peltetia.teacher.ui.screens.students.loadData
import com.peltetia.teacher.ui.theme.*
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StudentReportsTest : AppTestBase() {
    /**
     * This is a thread-safe list because the server's dispatcher thread appends to it while the
     * test thread reads it.
     */
    private val asked = CopyOnWriteArrayList<String>() // path?query of each report request
    /**
     * These fields are volatile because the test thread writes them and the server's dispatcher
     * thread reads them.
     */
    @Volatile private var fail: String? = null // path prefix answered with HTTP 500
    @Volatile private var edit: (String) -> String = { it } // edits the stand-in's JSON answers
    @Volatile private var served = "" // last CSV served
    private val today = LocalDate.now()
    private val date = today.format(DateTimeFormatter.BASIC_ISO_DATE)
    private val summary = "/api/reports/attendance-summary"

    @Before fun answer() {
        server.edit { r, res ->
            val path = r.path!!
            if (path.startsWith("/api/reports")) asked += path
            when {
                // Failing is checked first, so a failed export leaves served unchanged and its
                // body is never edited.
                fail?.let { path.startsWith(it) } == true -> MockResponse().setResponseCode(500)
                path.startsWith("/api/reports/export") -> res.also { served = it.getBody()!!.readUtf8() }
                // Only JSON answers are edited: the body is read as text, passed through edit and
                // set back.
                res.headers["Content-Type"]!!.startsWith("application/json") -> res.setBody(edit(res.getBody()!!.readUtf8()))
                else -> res
            }
        }
    }

    /**
     * This uses the last of any duplicate matches, so a label that appears more than once does not
     * make the lookup fail.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onLast().performSemanticsAction(SemanticsActions.OnClick)
    private fun openReport() {
        signIn()
        open("Student Attendance")
        waitForText("Aarav Mehta")
    }

    private fun pick(menu: String, item: String) {
        // This counts report requests before the choice and returns once at least one more has
        // been sent.
        val n = asked.size
        click(menu)
        click(item)
        compose.waitUntil(5_000) { asked.size > n }
    }

    /** The share chooser: a readable content URI of the app's provider holding the served CSV. */
    private fun assertSharedCsv(fileName: String) {
        var chooser: Intent? = null
        compose.waitUntil(10_000) { // skips the app's permission requests
            // Started activities are drained in order until a chooser appears, and the others are
            // discarded.
            chooser = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The chooser wraps the actual SEND intent, which carries the type, flags, stream and
        // subject.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/csv", send.action to send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content" to "com.peltetia.teacher.provider", uri.scheme to uri.authority)
        val csv = app.contentResolver.openInputStream(uri)!!.reader().readText() // closing fails under Robolectric on JDK 17
        // The subject must be the expected file name, and the shared file must hold exactly the
        // CSV the server sent.
        assertEquals(fileName to served, send.getStringExtra(Intent.EXTRA_SUBJECT) to csv)
    }

    private fun colorOf(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        // The action fills the list with the node's layout result, whose text style holds the
        // colour used to draw it.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.single().layoutInput.style.color
    }

    @Test fun reportFiltersSearchesAndOpensStudentWithClassAndSubject() {
        // A subject name with spaces and '&', which the stand-in's profile leaves out: the detail shows the one it was given.
        edit = { it.replace("Computer Networks", "Networks & Labs").replace("\"filteredSubjectName\":\"Networks & Labs\"", "\"filteredSubjectName\":null") }
        openReport()
        compose.onNodeWithText("66.7%").assertExists() // Ananya Rao, 2 of 3
        pick("All Classes", "CSE 5A")
        pick("All Subjects", "CS501 - Networks & Labs")
        pick("All Time", "Last 7 Days")
        // Each pick adds one query parameter, in the order classId, subjectId, then dates. Last 7
        // Days runs from today minus 6 days to today, both ends included.
        assertEquals(listOf(summary, "$summary?classId=CLS-CSE-5A", "$summary?classId=CLS-CSE-5A&subjectId=SUB-CS501",
            "$summary?classId=CLS-CSE-5A&subjectId=SUB-CS501&startDate=${today.minusDays(6)}&endDate=$today"), asked)
        // The other date filters: today alone, the last 30 days, then no dates.
        pick("Last 7 Days", "Today")
        pick("Today", "Last 30 Days")
        pick("Last 30 Days", "All Time")
        val filtered = "$summary?classId=CLS-CSE-5A&subjectId=SUB-CS501"
        // Today sends the same start and end date, Last 30 Days starts 29 days back, and All Time
        // drops both dates.
        assertEquals(listOf("$filtered&startDate=$today&endDate=$today", "$filtered&startDate=${today.minusDays(29)}&endDate=$today", filtered),
            asked.takeLast(3))
        // Only the summary endpoint fails, which shows the load error for the report list.
        fail = summary
        tap("Refresh")
        waitForText("Failed to load attendance (HTTP 500)")
        fail = null
        // The search matches either the name or the USN, ignoring case: "iyer" keeps one student
        // by name, and "cs003" keeps one by USN.
        compose.onNode(hasSetTextAction()).performTextInput("iyer")
        waitForText("Meera Iyer")
        compose.onAllNodesWithText("Aarav Mehta").assertCountEquals(0)
        compose.onNode(hasSetTextAction()).performTextReplacement("cs003")
        waitForText("Karthik Nair")
        compose.onAllNodesWithText("Meera Iyer").assertCountEquals(0)
        // Opening a student passes the current class and subject filters on to the profile
        // request.
        compose.onNodeWithText("1RN22CS003").performClick()
        waitForText("USN: 1RN22CS003")
        assertEquals("/api/reports/student-profile/STU-003?classId=CLS-CSE-5A&subjectId=SUB-CS501", asked.last())
        // The subject name from the route, spaces and '&' included, as the server gave none.
        compose.onNodeWithText("Subject: Networks & Labs").assertExists()
    }

    @Test fun exportSharesTheServersCsvForTheCurrentFilters() {
        openReport()
        // Exports use the class filter that is currently in effect.
        pick("All Classes", "CSE 3B")
        click("Export CSV")
        click("Summary CSV")
        // The file name is the report kind followed by today's date in yyyyMMdd form.
        assertSharedCsv("Attendance_Summary_$date.csv")
        assertEquals("/api/reports/export/summary-csv?classId=CLS-CSE-3B", asked.last())
        click("Export CSV")
        click("Date-wise CSV")
        assertSharedCsv("Attendance_DateWise_$date.csv")
        assertEquals("/api/reports/export/datewise-csv?classId=CLS-CSE-3B", asked.last())
        // Failing the export prefix makes the next export show its error message.
        fail = "/api/reports/export"
        click("Export CSV")
        click("Summary CSV")
        waitForText("Failed to export CSV (HTTP 500)")
    }

    @Test fun studentDetailShowsProfileBandsTabsAndExports() {
        openReport()
        pick("All Subjects", "CS501 - Computer Networks")
        // The first open is made to fail so that the detail screen's Retry can be tested.
        fail = "/api/reports/student-profile"
        compose.onNodeWithText("Ananya Rao").performClick()
        waitForText("Failed to load student details (500)")
        fail = null
        compose.onNodeWithText("Retry").performClick()
        waitForText("USN: 1RN22CS002")
        listOf("CSE 5A", "Semester: 5", "Prof. Anil Kumar", "Subject: Computer Networks", "Code: CS501", "0").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onAllNodesWithText("Ananya Rao").assertCountEquals(2) // title and card
        compose.onAllNodesWithText("2").assertCountEquals(2) // conducted and present; absent 0
        // These values test the band boundaries: 75.0 is green, 74.9 and 60.0 are amber, and 59.9
        // is red.
        for ((pct, band) in listOf("75.0" to AccentGreen, "74.9" to AccentAmber, "60.0" to AccentAmber, "59.9" to AccentRed)) {
            // This swaps the stub's 100.0 for each value, and Refresh fetches the profile again so
            // the new percentage is shown.
            edit = { it.replace("\"overallPercentage\":100.0", "\"overallPercentage\":$pct") }
            tap("Refresh")
            waitForText("$pct%")
            assertEquals(band, colorOf("$pct%"))
        }
        // The tabs switch between session records and subject information.
        click("Records")
        waitForText("Session: H6J3LC")
        click("Subject")
        waitForText("Code: CS501")
        click("Export CSV")
        assertSharedCsv("Attendance_Student_1RN22CS002_$date.csv")
        // Only subjectId is sent, which is the one filter set in this test.
        assertEquals("/api/reports/export/student-csv/STU-002?subjectId=SUB-CS501", asked.last())
    }

    @Test fun studentDetailRouteLeavesOutBlankValuesAndEncodes() {
        // Blank and null class, subject and name are all left out, which leaves just the path with
        // the id.
        assertEquals("student_detail/42", Screen.StudentDetail.createRoute("42", " ", null, ""))
        // Values are URL-encoded with %20 for spaces, so "/" becomes %2F and "&" becomes %26.
        assertEquals("student_detail/42?subjectId=S%2F1&subjectName=Math%20%26%20Art",
            Screen.StudentDetail.createRoute("42", subjectId = "S/1", subjectName = "Math & Art"))
        // The parameters keep the order classId, subjectId, subjectName.
        assertEquals("student_detail/42?classId=C1&subjectId=S1&subjectName=Art", Screen.StudentDetail.createRoute("42", "C1", "S1", "Art"))
    }
}
