/*
 * Points the app's ApiClient at its own MockWebServer, whose dispatcher answers by path: refresh
 * succeeds unless its body contains "dead", session and logout paths return 503, and everything
 * else returns 401. JUnit runs superclass @Before methods first, so this server replaces the one
 * AppTestBase configured. Each test then reads back the recorded paths to see which requests the
 * client sent, retried or held back.
 */
package com.peltetia.teacher

import com.peltetia.teacher.data.model.LoginRequest
import com.peltetia.teacher.data.model.RefreshTokenRequest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Rules of SessionPreferences and ApiClient that the sign-in and renewal jobs rest on. */
class ApiClientRulesTest : AppTestBase() {
    private val prefs get() = app.sessionPreferences
    private val api get() = app.apiClient
    private val mws = MockWebServer()

    @Before fun startPlainServer() {
        mws.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // Each successful refresh sets a cookie and refresh token numbered by the request
                // count, so successive renewals yield distinct values; a body containing "dead"
                // falls through to 401.
                request.path == "/api/auth/refresh" && !request.body.readUtf8().contains("dead") -> MockResponse()
                    .setHeader("Set-Cookie", "RENAISSANCE_SESSION=s${mws.requestCount}; Path=/")
                    .setBody("""{"success":true,"data":{"refreshToken":"r${mws.requestCount}"}}""")
                request.path!!.startsWith("/api/sessions/") || request.path == "/api/auth/logout" -> MockResponse().setResponseCode(503)
                else -> MockResponse().setResponseCode(401).setBody("""{"success":false,"message":"no"}""")
            }
        }
        mws.start()
        api.updateBaseUrl(mws.url("/").toString())
    }

    @After fun stopPlainServer() = mws.shutdown()

    /** Paths the plain server received since the last call. */
    private fun paths() = generateSequence { mws.takeRequest(0, TimeUnit.SECONDS) }.map { it.path!! }.toList()

    @Test fun cookieParsingAndLoggedInNeedsCookieOrToken() {
        // The value is split at the first '=' only, and attributes after ';' are left out of the
        // header.
        prefs.saveSession("NAME=val=ue; Path=/; HttpOnly", "T", "id", "e", "d")
        assertEquals("NAME", prefs.getSessionCookieName())
        assertEquals("val=ue", prefs.getSessionCookieValue())
        assertEquals("NAME=val=ue", prefs.getSessionCookieHeader())
        // saveSessionCookie trims the spaces around the name=value pair.
        prefs.saveSessionCookie(" X=a=b ; Secure")
        assertEquals("X=a=b", prefs.getSessionCookieHeader())
        assertTrue(prefs.isLoggedIn())

        prefs.clearSession()
        // An empty cookie with no refresh token is not logged in even though a session was saved;
        // a refresh token on its own is enough.
        prefs.saveSession("", "T", "id", "e", "d", refreshToken = null)
        assertFalse("the flag alone is not a session", prefs.isLoggedIn())
        prefs.saveRefreshToken("tok")
        assertTrue(prefs.isLoggedIn())
    }

    @Test fun authenticatorSkipsLoginRefreshAndPublicPathsAndGivesUpAfterThreeTries() = runBlocking {
        prefs.saveSession("RENAISSANCE_SESSION=old", "T", "id", "e", "d", refreshToken = "r0")
        // Login, refresh and public paths pass their 401 straight back with no renewal attempt.
        assertEquals(401, api.authApi.login(LoginRequest("u", "p")).code())
        assertEquals(401, api.authApi.refreshSession(RefreshTokenRequest("dead")).code())
        assertEquals(401, api.appVersionApi.getLatestVersion().code())
        assertEquals(listOf("/api/auth/login", "/api/auth/refresh", "/api/public/app/version"), paths())

        // Each refresh here succeeds yet the profile keeps answering 401, so the client stops
        // after three profile requests and two refreshes and returns the last 401.
        assertEquals(401, api.teacherApi.getProfile().code())
        val p = "/api/teacher/profile"
        assertEquals(listOf(p, "/api/auth/refresh", p, "/api/auth/refresh", p), paths())
    }

    @Test fun transient503IsRetriedForGetOnly() = runBlocking {
        // One retry after the 503 makes two requests.
        assertEquals(503, api.sessionApi.getActiveSessions().code())
        assertEquals(2, paths().size)
        // The logout 503 is not retried.
        assertEquals(503, api.authApi.logout(RefreshTokenRequest("t")).code())
        assertEquals(1, paths().size)
        // Without a token the logout is still sent, with an empty body.
        assertEquals(503, api.authApi.logout().code())
        assertEquals("{}", mws.takeRequest().body.readUtf8())
    }
}
