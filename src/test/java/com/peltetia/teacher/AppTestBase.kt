package com.peltetia.teacher

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.peltetia.teacher.data.security.SessionPreferences
import com.peltetia.teacher.stubs.AttendanceServerStub
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the real app (manifest, RenaissanceTeacherApp, MainActivity) against the stand-in server,
 * whose address is set through the app's own server-URL setting.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    // Effects resume on the test's main thread, as they do on the UI thread of a device.
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    lateinit var server: AttendanceServerStub
    lateinit var baseUrl: String
    val app: RenaissanceTeacherApp get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startServer() {
        server = AttendanceServerStub()
        baseUrl = server.start()
        app.apiClient.updateBaseUrl(baseUrl)
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN
        )
    }

    @After fun stopServer() {
        scenario?.close()
        server.shutdown()
        // The preferences singleton would otherwise carry this test's application into the next,
        // and FileProvider's cached roots this test's cache directory.
        dropPreferencesSingleton()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Forgets the preferences singleton, as a new process starts without it. */
    fun dropPreferencesSingleton() =
        SessionPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) = try {
        compose.waitUntil(timeoutMillis) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { compose.onRoot().printToLog("DBG"); throw e }

    /** Signs in through the login screen with the stand-in's teacher and waits for the dashboard. */
    fun signIn(password: String = "teach123") {
        launch()
        compose.onNodeWithText("Username").performTextInput("priya.sharma")
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Sign In").performClick()
    }
}
