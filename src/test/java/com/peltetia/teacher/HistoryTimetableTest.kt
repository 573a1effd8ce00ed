/*
 * Tests the attendance history list and the timetable screen through the signed-in app, with
 * requests answered by the AttendanceServerStub. The edit extension wraps the stub's dispatcher so
 * that a test can swap in failures, delays or new bodies for chosen paths while other requests
 * pass through. open and tap are helpers that the other test classes in this package also call.
 * Each test sets a local variable that its edit lambda reads on every request, so the order of
 * those assignments and of the clicks that follow decides which answer each request gets.
 */
package com.peltetia.teacher

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import com.peltetia.teacher.data.model.ResourceState
import com.peltetia.teacher.data.model.TimetableItem
import com.peltetia.teacher.stubs.AttendanceServerStub
import com.peltetia.teacher.ui.screens.timetable.TimetableViewModel
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.*
import org.junit.Assert.assertEquals
import org.junit.Test

/** Passes each answer of the stand-in through [edit], which may replace it (failure, delay, edited body). */
internal fun AttendanceServerStub.edit(edit: (RecordedRequest, MockResponse) -> MockResponse) {
    // The dispatcher is captured before it is replaced, and the wrapper calls it first, so edit
    // always receives the stub's real answer and can return it unchanged. Calling edit a second
    // time wraps the first wrapper, so the later lambda sees the earlier lambda's output.
    val stub = server.dispatcher
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = edit(request, stub.dispatch(request))
    }
}

/** Opens a dashboard entry through its click action (scrolling the dashboard does not settle under the effect dispatcher). */
internal fun AppTestBase.open(label: String) {
    waitForText(label)
    // It waits first so that the node exists, then fires the click action directly instead of
    // injecting a touch.
    compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)
}

/**
 * This looks up the node by content description, which reaches icon-only buttons such as Back and
 * Refresh. It fails unless exactly one node matches.
 */
internal fun AppTestBase.tap(description: String) = compose.onNodeWithContentDescription(description).performClick()

class HistoryTimetableTest : AppTestBase() {
    @Test fun historyListsSessionsOpensOneAndReturns() {
        // This is read on every dispatch. It is set only after the first visit to history, so only
        // the second visit gets HTTP 500.
        var fail = false
        server.edit { r, res -> if (fail && r.path == "/api/sessions/my-sessions") MockResponse().setResponseCode(500) else res }
        signIn()
        open("Attendance History")
        waitForText("COMPLETED")
        compose.onAllNodesWithText("COMPLETED").assertCountEquals(5)[0].performClick() // newest first: SES-0005
        waitForText("Live Session")
        waitForText("M5V1YS")
        tap("Back")
        waitForText("COMPLETED")
        // This checks that the detail screen has actually left the composition, not only that the
        // list is showing again.
        compose.onNodeWithText("Live Session").assertDoesNotExist()
        tap("Back")
        waitForText("Dr. Priya Sharma")
        // Zero matches shows that the second Back left the history screen entirely.
        compose.onAllNodesWithText("COMPLETED").assertCountEquals(0)
        fail = true
        // The 500 appears only because reopening the screen sends a new request instead of showing
        // the earlier list.
        open("Attendance History")
        waitForText("Failed to load sessions (HTTP 500)")
    }

    @Test fun timetableOpensOnTodayShowsDaysAndEachState() {
        // When this is null, the stub's answer passes through unchanged. Otherwise it maps the
        // timetable response.
        var answer: ((MockResponse) -> MockResponse)? = null
        server.edit { r, res -> if (r.path == "/api/timetable/my-schedule") answer?.invoke(res) ?: res else res }
        signIn()
        open("Timetable")
        // On a Sunday the expected header falls back to Monday. Every other day uses the current
        // weekday's full English name.
        val today = LocalDate.now().dayOfWeek.let { if (it == DayOfWeek.SUNDAY) DayOfWeek.MONDAY else it }
        waitForText("${today.getDisplayName(TextStyle.FULL, Locale.ENGLISH)} Lectures (2)")
        compose.onNodeWithText("TUE").performClick()
        waitForText("Tuesday Lectures (2)")
        compose.onNodeWithText("WED").performClick()
        waitForText("Wednesday Lectures (2)")
        // These values are the two Wednesday lectures, checked after switching days, so the list
        // follows the selected day.
        listOf("Computer Networks", "Database Management Systems", "09:00 – 10:00 · Period 1", "14:00 – 15:00 · Period 5",
            "Room LH-201", "Room CS-Lab-2").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onAllNodesWithText("CSE 5A").assertCountEquals(2)

        answer = { it.setHeadersDelay(1500, MILLISECONDS) } // the list stays while a slow refresh runs
        tap("Refresh")
        // This matches any indeterminate progress indicator. The test waits for one to appear and
        // then to go away, and checks that the list is still there in between.
        val busy = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        compose.waitUntil(5_000) { compose.onAllNodes(busy).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Room CS-Lab-2").assertExists()
        compose.waitUntil(5_000) { compose.onAllNodes(busy).fetchSemanticsNodes().isEmpty() }

        // An empty data array produces the empty-state message and its Check Again button.
        answer = { MockResponse().setBody("""{"success":true,"message":"ok","data":[]}""") }
        tap("Refresh")
        waitForText("No timetable has been assigned to you yet.")
        // Each failure type maps to its own message. The retry button's label changes with the
        // state: Check Again, Retry, then Retry Connection.
        answer = { MockResponse().setResponseCode(401) }
        compose.onNodeWithText("Check Again").performClick()
        waitForText("Session expired. Please log in again.")
        answer = { MockResponse().setResponseCode(500) }
        compose.onNodeWithText("Retry").performClick()
        waitForText("Server temporarily unavailable (HTTP 500).")
        // Dropping the socket before any response gives the connection-error message, which is
        // separate from the HTTP error messages.
        answer = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        compose.onNodeWithText("Retry").performClick()
        waitForText("Network connection error. Please check your internet connection.")
        // This goes back to the stub's answer. The expected header shows that Wednesday stayed
        // selected through all of the errors.
        answer = null
        compose.onNodeWithText("Retry Connection").performClick()
        waitForText("Wednesday Lectures (2)")
    }

    @Test fun timetableItemDisplayAndLatestOnlyLoading() {
        // getDisplayClass examples: "CSE 5" with section "A" becomes "CSE 5 (A)". "CSE 5A" with
        // section "A" stays as it is. A blank class name with section "B" becomes "Section B". The
        // defaults give "Class".
        assertEquals("CSE 5 (A)", TimetableItem(className = "CSE 5", section = "A").getDisplayClass())
        assertEquals("CSE 5A", TimetableItem(className = "CSE 5A", section = "A").getDisplayClass())
        assertEquals("Section B", TimetableItem(className = " ", section = "B").getDisplayClass())
        assertEquals("Class", TimetableItem().getDisplayClass())
        // getDisplayTime prefers a non-blank timeSlot. Otherwise it joins start and end, using
        // startTimeFormatted in place of startTime when that is set. A blank slot with only a
        // start time shows just "09:00".
        assertEquals("P2", TimetableItem(timeSlot = "P2", startTime = "10:00", endTime = "11:00").getDisplayTime())
        assertEquals("9 AM – 10 AM", TimetableItem(startTime = "09:00", startTimeFormatted = "9 AM", endTime = "10 AM").getDisplayTime())
        assertEquals("09:00", TimetableItem(timeSlot = " ", startTime = "09:00").getDisplayTime())

        // This uses its own MockWebServer with two queued answers. The first is delayed by one
        // second so that a later load can overtake it.
        val web = MockWebServer()
        fun day(subject: String) = MockResponse().setBody("""{"success":true,"message":"ok","data":[{"subjectName":"$subject"}]}""")
        web.enqueue(day("Superseded").setHeadersDelay(1000, MILLISECONDS))
        web.enqueue(day("Latest"))
        app.apiClient.updateBaseUrl(web.url("/").toString())
        // Constructing the view model starts a load, so takeRequest blocks until that first
        // request arrives.
        val vm = TimetableViewModel(app.apiClient)
        web.takeRequest()
        vm.loadTimetable() // a background load leaves the running one alone
        vm.loadTimetable(isUserRefresh = true) // a user refresh restarts it
        // After the first Success, the sleep gives the delayed first answer time to arrive. The
        // asserts that follow then show that it was discarded, not just late.
        runBlocking { withTimeout(5_000) { vm.timetableState.first { it is ResourceState.Success } } }
        Thread.sleep(1500)
        assertEquals("Latest", (vm.timetableState.value as ResourceState.Success).data.single().subjectName)
        // Exactly two requests means the background load added none and the user refresh added
        // one. The refreshing flag has also cleared.
        assertEquals(false to 2, vm.isRefreshing.value to web.requestCount)
        web.shutdown()
    }
}
