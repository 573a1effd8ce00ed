/*
 * Tests creating and running a live attendance session. They cover the form's location check, the
 * JSON body sent to the start endpoint, the Bluetooth warning and beacon advertising, polling of
 * attendees, and ending the session. Both tests go through startSession, which signs in and opens
 * the form with its preselected class and subject before clicking any extra choices. Robolectric's
 * main looper only moves its clock when told to, so waits on polled data call poll inside their
 * condition.
 */
package com.peltetia.teacher

import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.gson.JsonParser
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A phone-sized screen, so the live session's attendee list is on screen.
@Config(qualifiers = "w411dp-h891dp")
class SessionTest : AppTestBase() {
    /**
     * Through its shadow, this adapter decides whether Bluetooth counts as enabled for the app.
     */
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * This reads the active session straight from the API. single() fails unless exactly one
     * session is active.
     */
    private fun activeSession() = runBlocking { app.apiClient.sessionApi.getActiveSessions() }.body()!!.data!!.single()

    /** Polling waits on the main looper, whose clock Robolectric moves only when told. */
    private fun poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        // The short real pause gives background threads time to post their results before the next
        // check.
        Thread.sleep(10)
    }

    private fun startSession(vararg choices: String) {
        signIn()
        waitForText("CSE 5A", substring = true)
        compose.onNodeWithText("Start Attendance Session").performClick()
        waitForText("Bluetooth verification")
        waitForText("CS501 - Computer Networks") // the first class and subject are preselected
        choices.forEach { compose.onNodeWithText(it).performClick() }
        compose.onNodeWithText("Start Session").performScrollTo().performClick()
    }

    @Test fun createSessionNeedsFixThenSendsFormAndAdvertises() {
        val bodies = mutableListOf<String>()
        // Each start request's body is recorded before delegating. clone() reads a copy, so the
        // stub still gets the full body.
        val stub = server.server.dispatcher
        server.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                stub.dispatch(request.also { if (it.path!!.endsWith("/start")) bodies += it.body.clone().readUtf8() })
        }
        // With Bluetooth off, the session must still start, showing a warning instead of
        // advertising.
        shadowOf(adapter).setEnabled(false)
        startSession("CSE 5A", "CSE 3B", "CS501 - Computer Networks", "CS303 - Data Structures", "10 min")
        // The first attempt is refused because there is no location fix yet. simulateFix then
        // supplies one with 8 m accuracy.
        waitForText("GPS fix not yet acquired. Please wait a moment and try again.")
        simulateFix(12.9, 77.5, 8f)
        waitForText("GPS: 12.90000, 77.50000 (±8 m)")
        compose.onNodeWithText("Start Session").performScrollTo().performClick()
        waitForText("Live Session")
        waitForText("BLE Warning: Bluetooth is disabled. Please enable Bluetooth.")
        // The bodies are compared as parsed JSON, so key order and whitespace do not matter. The
        // body carries the class, subject and duration chosen last, the fix, and the Bluetooth
        // fields.
        assertEquals(JsonParser.parseString("""{"classId":"CLS-CSE-3B","subjectId":"SUB-CS303","latitude":12.9,"longitude":77.5,
            "accuracy":8.0,"durationMinutes":10,"enableBluetoothVerification":true,"bleRssiThreshold":-75}"""), JsonParser.parseString(bodies.single()))
        // With Bluetooth on, reopening the live session advertises the session's beacon UUID.
        shadowOf(adapter).setEnabled(true)
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Open Live Session")
        compose.onNodeWithText("Open Live Session").performClick()
        waitForText("BLE Active")
        // Reading the beacon UUID from the server ties the advertised UUID to the session that was
        // actually created.
        val beacon = activeSession().bleBeaconUuid!!
        assertEquals(true to beacon, app.bleAdvertiser.isAdvertising.value to app.bleAdvertiser.currentUuid.value)
        // This also checks the data given to the shadowed platform advertiser, not only the app's
        // own state flows.
        assertEquals(UUID.fromString(beacon), shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids.single().uuid)
    }

    @Test fun liveSessionPollsAttendeesAndEnds() {
        shadowOf(adapter).setEnabled(true)
        simulateFix()
        startSession()
        waitForText("Live Session")
        val session = activeSession()
        // The attendee count starts at 0 out of 5.
        for (text in listOf(session.sessionCode, "CSE 5A · Computer Networks", "Present 0 / 5", "BLE Active")) waitForText(text)
        // Attendance is marked on the server side, so the screen can only learn of it by polling.
        server.markPresent(session.id, "1RN22CS001")
        for (text in listOf("Aarav Mehta", "Present 1 / 5")) {
            // poll runs inside the condition, so every check moves the looper clock 250 ms further
            // on.
            compose.waitUntil(15_000) { poll(); compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.onNodeWithText("End Session").performClick()
        waitForText("Start Attendance Session")
        compose.onNodeWithText("Active Session").assertDoesNotExist()
        assertFalse(app.bleAdvertiser.isAdvertising.value)
        // Ending the session must reach the server, which now reports it as COMPLETED.
        assertEquals("COMPLETED", runBlocking { app.apiClient.sessionApi.getSessionById(session.id) }.body()!!.data!!.status)
        // Polling stopped: no record request over several periods.
        fun recordRequests() = generateSequence { server.server.takeRequest(0, TimeUnit.SECONDS) }.count { "records" in it.path!! }
        // recordRequests drains every recorded request without waiting and counts the record
        // fetches among them, so each call counts only requests made since the previous call. A
        // count above one shows that polling repeated.
        assertTrue(recordRequests() > 1)
        // This moves the main looper forward 10 seconds in total, 40 rounds of 250 ms.
        repeat(40) { poll() }
        assertEquals(0, recordRequests())
    }
}
