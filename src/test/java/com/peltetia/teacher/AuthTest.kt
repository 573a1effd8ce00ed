/*
 * Drives the real screens through Compose test actions and checks results in SessionPreferences
 * and in the test server's record of live refresh tokens. Restarts are modelled either by closing
 * the activity and launching it again, which keeps the stored session, or by dropping the
 * preferences singleton so a fresh instance reads storage. Helpers type credentials, sign in until
 * a class label shows, and test whether back finishes the activity.
 */
package com.peltetia.teacher

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.peltetia.teacher.data.security.SessionPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The sign-in, server URL, logout and silent renewal jobs, each run from the app's start. */
class AuthTest : AppTestBase() {
    private val prefs get() = app.sessionPreferences

    private fun typeCredentials(password: String) {
        compose.onNodeWithText("Username").performTextInput("priya.sharma")
        compose.onNodeWithText("Password").performTextInput(password)
    }

    private fun signInOnDashboard(): ActivityScenario<MainActivity> = launch().also {
        typeCredentials("teach123")
        compose.onNodeWithText("Sign In").performClick()
        // A label containing "CSE 5A" marks the dashboard as loaded.
        waitForText("CSE 5A", substring = true)
    }

    /** Presses back on the activity and tells whether that finished it (nothing left to go back to). */
    private fun backLeavesApp(scenario: ActivityScenario<MainActivity>): Boolean {
        var finishing = false
        // onActivity runs the block on the activity's thread and returns after it, so isFinishing
        // reflects this back press.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        return finishing
    }

    @Test fun serverUrlAppliedOnSignInScreenIsUsedBySignIn() {
        // Starts from the default address, so sign-in can reach the test server only through the
        // URL typed below.
        app.apiClient.updateBaseUrl(SessionPreferences.DEFAULT_BASE_URL)
        launch()
        compose.onNodeWithText("Server Settings").performClick()
        compose.onNodeWithText("Server URL").performTextClearance()
        // Typed without a trailing slash; the stored URL must still equal baseUrl exactly.
        compose.onNodeWithText("Server URL").performTextInput(baseUrl.trimEnd('/'))
        // Below the fold of Robolectric's small screen: clicked through its semantics action.
        compose.onNodeWithText("Apply").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(baseUrl, prefs.getBaseUrl())
        typeCredentials("teach123")
        compose.onNodeWithText("Sign In").performClick()
        waitForText("Dr. Priya Sharma")
    }

    @Test fun signInRejectsWrongPasswordThenOpensDashboardAndSessionSurvivesRestart() {
        val first = launch()
        typeCredentials("wrong")
        compose.onNodeWithText("Sign In").performClick()
        waitForText("Invalid username or password")
        assertFalse(prefs.isLoggedIn())
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput("teach123")
        // The password stays masked until Show password is pressed.
        assertTrue(compose.onAllNodes(hasText("teach123")).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithContentDescription("Show password").performClick()
        compose.onNodeWithText("teach123").assertExists()
        // The keyboard's action on the password field submits the form.
        compose.onNodeWithText("Password").performImeAction()
        waitForText("Dr. Priya Sharma")
        // The stored refresh token must be one the server still holds as live.
        assertTrue(server.isRefreshTokenLive(prefs.getRefreshToken()!!))
        assertEquals("TCH-1001", prefs.getTeacherId())
        // Back from the dashboard finishes the activity instead of returning to the sign-in
        // screen.
        assertTrue(backLeavesApp(first))
        first.close()

        // Requests so far, so only those from the relaunch are checked.
        val requestsBefore = server.server.requestCount
        launch()
        waitForText("CSE 5A", substring = true)
        compose.onNodeWithText("Dr. Priya Sharma").assertExists()
        // takeRequest is called once per recorded request, draining them in order; the earlier
        // ones are dropped.
        val cookies = List(server.server.requestCount) { server.server.takeRequest() }.drop(requestsBefore)
            .filter { it.path!!.startsWith("/api/teacher/") }.map { it.getHeader("Cookie") }
        // Every teacher call after the relaunch sends the stored cookie header, so the session was
        // restored from storage.
        assertTrue(cookies.isNotEmpty() && cookies.all { it == prefs.getSessionCookieHeader() })
    }

    @Test fun logoutRevokesRefreshTokenClearsSessionKeepsServerUrl() {
        val scenario = signInOnDashboard()
        val token = prefs.getRefreshToken()!!
        compose.onNodeWithContentDescription("Logout").performClick()
        waitForText("Faculty Sign In")
        // Revocation can reach the server after the screen switches, so it is polled for.
        compose.waitUntil(10_000) { !server.isRefreshTokenLive(token) }
        assertFalse(prefs.isLoggedIn())
        assertNull(prefs.getRefreshToken())
        assertEquals(baseUrl, prefs.getBaseUrl())
        assertTrue(backLeavesApp(scenario))
    }

    @Test fun logoutAfterLegacySessionMigrationSurvivesRestart() {
        fun restartedPrefs() = dropPreferencesSingleton().let { SessionPreferences.getInstance(app) }
        // Writes a cookie value and logged-in flag straight into the fallback preferences file,
        // the layout a new instance must migrate.
        app.getSharedPreferences("renaissance_secure_prefs_fallback", 0).edit()
            .putString("session_cookie_value", "legacy").putBoolean("is_logged_in", true).commit()
        val migrated = restartedPrefs()
        assertTrue(migrated.isLoggedIn())
        migrated.clearSession()
        // The logout must hold for another fresh instance reading the same storage, so migration
        // may not bring the session back.
        assertFalse(restartedPrefs().isLoggedIn())
    }

    @Test fun expiredCookieIsRenewedSilentlyAndDeadRefreshTokenEndsSession() {
        val first = signInOnDashboard()
        val oldToken = prefs.getRefreshToken()!!
        val oldCookie = prefs.getSessionCookieHeader()
        first.close()

        // Reopened with an expired cookie, the dashboard's data loads only through a renewal.
        server.expireSessionCookies()
        launch()
        waitForText("CSE 5A", substring = true)
        val newToken = prefs.getRefreshToken()!!
        // Renewal rotates both the refresh token and the cookie, and the server revokes the old
        // token.
        assertNotEquals(oldToken, newToken)
        assertFalse(server.isRefreshTokenLive(oldToken))
        assertTrue(server.isRefreshTokenLive(newToken))
        assertNotEquals(oldCookie, prefs.getSessionCookieHeader())

        server.expireSessionCookies()
        // A token the server does not know: renewal fails, so the next refresh must end the
        // session and clear stored credentials.
        prefs.saveRefreshToken("revoked-token")
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitForText("Your session has expired. Please log in again.")
        assertFalse(prefs.isLoggedIn())
        assertNull(prefs.getRefreshToken())
    }
}
