/*
 * Tests the dashboard two ways: through the running app after signing in against the test server,
 * and by building DashboardViewModel directly against a MockWebServer that answers from a map of
 * canned responses per path. simulateFix feeds a GPS location through Robolectric's
 * LocationManager shadow. The view-model test swaps the default uncaught-exception handler to
 * collect crashes, and restoreHandler puts the saved one back after every test.
 */
package com.peltetia.teacher

import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.CreateSessionRequest
import com.peltetia.teacher.data.model.ResourceState
import com.peltetia.teacher.ui.screens.dashboard.DashboardUiState
import com.peltetia.teacher.ui.screens.dashboard.DashboardViewModel
import java.util.Collections
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A GPS fix given to the app through Robolectric's location manager. */
fun AppTestBase.simulateFix(lat: Double = 12.9021, lon: Double = 77.5186, accuracy: Float = 5f) =
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
        // With these defaults the dashboard reads 12.90210, 77.51860 (±5 m): coordinates to five
        // decimals.
        it.latitude = lat; it.longitude = lon; it.accuracy = accuracy
    })

class DashboardTest : AppTestBase() {
    // Read when the test instance is built, before any test replaces it.
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)

    @Test fun dashboardShowsTeacherDataLocationAndActiveSessionOnRefresh() {
        signIn()
        waitForText("Dr. Priya Sharma")
        compose.onNodeWithText("Computer Science").assertExists()
        waitForText("CSE 5A · 5 students")
        waitForText("CS502 - Database Management Systems")
        simulateFix()
        waitForText("Location: 12.90210, 77.51860 (±5 m)")
        // A session started elsewhere shows after a refresh.
        val code = runBlocking {
            // Created through the API, not the UI; the code from its response is what the card
            // must show.
            app.apiClient.sessionApi.createSession(CreateSessionRequest("CLS-CSE-5A", "SUB-CS501", 12.9, 77.5, 5.0))
        }.body()!!.data!!.sessionCode
        // The dashboard does not pick up the new session until refreshed.
        compose.onNodeWithText("Active Session").assertDoesNotExist()
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitForText("Code: $code")
        compose.onNodeWithText("Present 0 / 5").assertExists()
    }

    @Test fun eachDashboardControlOpensItsScreen() {
        signIn()
        waitForText("CSE 5A", substring = true)
        val dashboardShown = { compose.onAllNodes(hasText("Assigned Classes", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Each control is labelled with its screen's title.
        for (title in listOf("Start Attendance Session", "Timetable", "Attendance History", "Student Attendance", "Settings")) {
            compose.onNode(hasText(title) or hasContentDescription(title)).performClick()
            // Waits for the dashboard to go first, so the title check cannot match the dashboard's
            // own control.
            compose.waitUntil(10_000) { !dashboardShown() }
            compose.onNodeWithText(title).assertExists()
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitUntil(10_000, dashboardShown)
        }
    }

    /** Failure states, list mapping and the active-session pick, against a plain MockWebServer. */
    @Test fun dashboardViewModelStatesFailuresAndPicksActiveSession() {
        // On a device an exception escaping a coroutine ends the app.
        val crashes = Collections.synchronizedList(mutableListOf<Throwable>())
        // Exceptions escaping coroutines are collected instead; the last assertion requires there
        // were none.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val routes = HashMap<String, MockResponse>()
        val mock = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    routes[request.path!!] ?: MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            }
        }
        fun route(path: String, code: Int, data: String?) {
            // Every canned body says success true; only the status code and data vary.
            routes["/api/$path"] = MockResponse().setResponseCode(code).setBody("""{"success":true,"message":"m","data":$data}""")
        }
        fun session(id: String, teacher: String, status: String) =
            """{"id":"$id","sessionCode":"C$id","teacherId":"$teacher","teacherLatitude":0,"teacherLongitude":0,"status":"$status"}"""
        val prefs = app.sessionPreferences
        // Its own ApiClient, bound to the mock, so the app's client stays on the test server.
        val vm = DashboardViewModel(ApiClient(app, prefs).apply { updateBaseUrl(mock.url("/").toString()) }, prefs, app.locationService)
        fun await(pred: (DashboardUiState) -> Boolean) = runBlocking { withTimeout(15_000) { vm.uiState.first(pred) } }
        // Waits for a state object other than the one before and not loading, so the previous
        // finished state cannot satisfy it.
        fun refresh() = vm.uiState.value.let { before -> vm.refreshDashboard(); await { it !== before && !it.isLoading } }

        // Network failure with nothing cached: the exception's own message.
        var s = await { it.classesState != ResourceState.Idle }
        // The state holds a fixed network message while errorMessage keeps the exception text.
        assertEquals(ResourceState.NetworkError("Network connection interrupted."), s.classesState)
        assertTrue(s.errorMessage, s.errorMessage!!.startsWith("unexpected end of stream") && !s.useCachedData)

        // Null data is a server error carrying the success code, an empty list is Empty.
        route("teacher/classes", 200, null)
        route("teacher/subjects", 200, "[]")
        // A completed session of TCH-1001, an active one of another teacher, then an active one of
        // TCH-1001.
        route("sessions/active", 200, "[${session("1", "TCH-1001", "COMPLETED")},${session("2", "TCH-9", "ACTIVE")},${session("3", "TCH-1001", "ACTIVE")}]")
        s = refresh()
        assertEquals(ResourceState.ServerError(200, "Empty response received for classes"), s.classesState)
        assertEquals(ResourceState.Empty("No subjects assigned"), s.subjectsState)
        // The classes failure message becomes the screen's error message here.
        assertEquals("Empty response received for classes", s.errorMessage)
        assertEquals("2", s.activeSession?.id) // no teacher id stored: any teacher's

        // One list failing with the other loaded: cached-records warning.
        prefs.updateTeacherProfile("Dr. Priya Sharma", "TCH-1001", "p@c.edu", "Computer Science")
        route("teacher/classes", 200, """[{"id":"CLS-CSE-5A","semester":5,"section":"A"}]""")
        route("teacher/subjects", 500, null)
        s = refresh()
        // A 500 for subjects with classes loaded gives the cached-records warning, not a per-list
        // message.
        assertEquals("Unable to refresh some faculty data. Showing cached records." to true, s.errorMessage to s.useCachedData)
        assertEquals("3", s.activeSession?.id) // this teacher's first ACTIVE

        // A 401 from any call means an expired session.
        route("sessions/active", 401, null)
        // Classes and subjects still succeed, yet the 401 from sessions/active alone sets
        // isAuthError.
        s = refresh()
        assertEquals("Your session has expired. Please log in again." to true, s.errorMessage to s.isAuthError)
        mock.shutdown()
        assertEquals(listOf<Throwable>(), crashes)
    }
}
