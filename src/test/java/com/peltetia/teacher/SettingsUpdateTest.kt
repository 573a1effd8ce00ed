/*
 * Tests the settings screen and the update flow: saving the server URL, the Bluetooth status card,
 * checking for updates, and downloading, verifying and installing an APK through the app's update
 * manager. intercept wraps the stub's dispatcher so that a test can fail or throttle chosen paths.
 * paddedAp builds an archive from the build's resource package so that a download gets past the
 * size and format checks and reaches the later checks. downloadError runs a download without the
 * UI and waits for its error. The messages expected across the tests follow the checks in order:
 * size, ZIP format, manifest parsing, package name, then signature.
 */
package com.peltetia.teacher

import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.peltetia.teacher.data.model.AppVersionInfo
import com.peltetia.teacher.data.updater.UpdateState
import com.peltetia.teacher.stubs.AttendanceServerStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall enough for the whole settings screen, so no scrolling is needed.
@Config(qualifiers = "h1200dp")
class SettingsUpdateTest : AppTestBase() {
    /**
     * This is the download path from the server root. The tests pass it relative, absolute and
     * with a query string.
     */
    private val dl = "/api/public/app/download"
    private val um get() = app.updateManager

    private fun openSettings() {
        signIn()
        waitForText("Dr. Priya Sharma")
        compose.onNodeWithContentDescription("Settings").performClick()
        waitForText("API Base URL")
    }

    private fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun intercept(f: (RecordedRequest, MockResponse) -> MockResponse) {
        val real = server.server.dispatcher
        server.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = f(request, real.dispatch(request))
        }
    }

    /** The app's own resource package (real binary manifest, unsigned), padded past the 1 MB size check. */
    private fun paddedAp(packageName: String = "com.peltetia.teacher"): ByteArray = ByteArrayOutputStream().also { out ->
        fun u16(s: String) = String(s.toByteArray(Charsets.UTF_16LE), Charsets.ISO_8859_1)
        ZipOutputStream(out).use { zip ->
            ZipFile("target/ap/app.ap_").use { ap ->
                for (e in ap.entries()) {
                    zip.putNextEntry(ZipEntry(e.name))
                    val bytes = ap.getInputStream(e).readBytes()
                    // Only the manifest is rewritten. u16 encodes a name as UTF-16LE and maps each
                    // byte to one ISO-8859-1 char, so replace works on the raw binary manifest.
                    // The replacement name used here has the same length, which keeps the string
                    // pool's length prefixes and offsets valid.
                    zip.write(if (e.name != "AndroidManifest.xml") bytes else String(bytes, Charsets.ISO_8859_1)
                        .replace(u16("com.peltetia.teacher"), u16(packageName)).toByteArray(Charsets.ISO_8859_1))
                }
            }
            zip.putNextEntry(ZipEntry("classes.dex"))
            // The fixed seed gives the same million bytes on every run. Random bytes barely
            // compress, which keeps the archive above the size check.
            zip.write(Random(7).nextBytes(1_000_000))
        }
    }.toByteArray()

    /**
     * The AppVersionInfo is built positionally, and only the URL changes between calls.
     */
    private fun info(url: String = dl) = AppVersionInfo(9, "1.4.0", 5, url, null, null, 0, null)

    /** Starts a download through the manager and waits for the error it ends in. */
    private fun downloadError(info: AppVersionInfo): String {
        // The state object from before the download is remembered, so an Error left over from an
        // earlier call is not taken as this call's result. The check uses identity because an
        // equal Error from an earlier run would compare equal.
        val before = um.updateState.value
        um.startDownload(info)
        val end = System.currentTimeMillis() + 20_000
        while (um.updateState.value.let { it !is UpdateState.Error || it === before }) {
            check(System.currentTimeMillis() < end) { "No error after ${um.updateState.value}" }
            // Idling the main looper runs the state updates that were posted to it. The loop gives
            // up after 20 seconds and reports the last state it saw.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return (um.updateState.value as UpdateState.Error).message
    }

    @Test fun serverUrlCardSavesUrlThatLaterCallsUse() {
        openSettings()
        val second = AttendanceServerStub()
        val url2 = second.start()
        try {
            // The spaces around the URL check that Save trims them, since the stored value equals
            // url2 exactly.
            compose.onNodeWithText(baseUrl).performTextReplacement(" $url2 ")
            click("Save")
            waitForText("Server URL saved successfully!")
            assertEquals(url2, app.sessionPreferences.getBaseUrl())
            // Any further edit hides the success message.
            compose.onNodeWithText(" $url2 ").performTextInput("x")
            compose.onNodeWithText("Server URL saved successfully!").assertDoesNotExist()
            compose.onNodeWithContentDescription("Back").performClick()
            // The refresh must go to the second server only, so the first server's request count
            // stays the same.
            val firstCount = server.server.requestCount
            compose.onNodeWithContentDescription("Refresh").performClick()
            // This collects request paths until three seconds pass with no new request.
            val paths = generateSequence { second.server.takeRequest(3, SECONDS)?.path }.toList()
            assertTrue(paths.toString(), "/api/teacher/classes" in paths)
            assertEquals(firstCount, server.server.requestCount)
        } finally { second.shutdown() }
    }

    @Test fun bluetoothCardFollowsAdvertiserState() {
        openSettings()
        // With Bluetooth disabled, starting to advertise shows the disabled error. Once Bluetooth
        // is enabled, starting again shows the UUID, the advertising state and "enabled: Yes".
        waitForText("Not advertising")
        app.bleAdvertiser.startAdvertising("some-id")
        waitForText("Bluetooth is disabled. Please enable Bluetooth.")
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        app.bleAdvertiser.startAdvertising("some-id")
        waitForText("UUID: some-id")
        waitForText("Advertising")
        waitForText("Bluetooth enabled: Yes")
        compose.onNodeWithText("Bluetooth is disabled. Please enable Bluetooth.").assertDoesNotExist()
    }

    @Test fun checkForUpdatesReportsUpToDateErrorsAndNewVersion() {
        var fail = false
        // Only the version endpoint fails, and only while fail is true.
        intercept { r, res -> if (fail && r.path!!.endsWith("/app/version")) MockResponse().setResponseCode(500) else res }
        openSettings()
        // The app reports 8 / 1.3.4 as up to date, and later reports 9 / 1.4.0 as a new version.
        server.setAppVersion(8, "1.3.4")
        click("Check for Updates")
        waitForText("App is up to date (v1.3.4).")
        fail = true
        click("Check for Updates")
        waitForText("Unable to check updates: server responded HTTP 500.")
        // Starting and then shutting down a second stub gives a loopback URL with nothing
        // listening on it, which produces a connection failure.
        val dead = AttendanceServerStub().run { start().also { shutdown() } }
        app.apiClient.updateBaseUrl(dead)
        click("Retry")
        // The match is a substring because the message goes on past the address that failed.
        waitForText("Update check failed: Failed to connect to /127.0.0.1", substring = true)
        app.apiClient.updateBaseUrl(baseUrl)
        fail = false
        server.setAppVersion(9, "1.4.0")
        click("Retry")
        waitForText("New version v1.4.0 is available.")
        waitForText("Download & Install")
    }

    @Test fun downloadShowsProgressCancelsThenFailsSignatureCheckWithBrowserFallback() {
        var slow = true
        // The download is throttled to 64 KB every 250 ms so that the progress text can be seen
        // and Cancel clicked mid-transfer. slow is cleared before cancelling, so the next download
        // runs at full speed.
        intercept { r, res -> if (slow && r.path == dl) res.throttleBody(64 * 1024, 250, MILLISECONDS) else res }
        openSettings()
        click("Check for Updates")
        click("Download & Install")
        // The "% (" text appears only in progress text for a known size, as
        // downloadProgressFigures shows.
        waitForText("% (", substring = true)
        slow = false
        click("Cancel")
        waitForText("Download cancelled by user.")
        // The app's own manifest passes the size, ZIP, manifest and package checks. Robolectric reports no
        // signing certificate for this unsigned archive nor for the installed app, so the signature check rejects it.
        server.apk = paddedAp()
        click("Download & Install")
        // The longer timeout allows for the padded archive, which is over a megabyte and is
        // checked only after it has downloaded.
        waitForText("Download failed: Signature mismatch: APK is not signed with this app's certificate", timeoutMillis = 20_000)
        waitForText("Retry")
        click("Open in Browser")
        // dropLast(1) removes the trailing slash of baseUrl before the absolute download path is
        // appended.
        shadowOf(app).nextStartedActivity.run {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals(baseUrl.dropLast(1) + dl, dataString)
        }
    }

    @Test fun installStepOpensUnknownSourcesSettingsOrPackageInstaller() {
        // This writes the stub's APK bytes into the apk_updates cache folder, which the provider
        // URI below exposes.
        val apk = File(app.cacheDir, "apk_updates/u.apk").apply { parentFile!!.mkdirs(); writeBytes(server.apk) }
        // Without permission to install packages, the manager sends the user to this package's
        // unknown-sources settings.
        um.triggerPackageInstall(apk)
        shadowOf(app).nextStartedActivity.run {
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, action)
            assertEquals("package:com.peltetia.teacher", dataString)
        }
        // With permission granted, it opens the installer on a content URI from the app's provider
        // and grants read access to it.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        um.triggerPackageInstall(apk)
        shadowOf(app).nextStartedActivity.run {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals("content://com.peltetia.teacher.provider/apk_updates/u.apk", dataString)
            assertEquals("application/vnd.android.package-archive", type)
            assertTrue(flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
        // A missing file ends in an Error state and starts no activity.
        um.triggerPackageInstall(File(app.cacheDir, "apk_updates/gone.apk"))
        assertEquals(UpdateState.Error("APK file missing on device storage."), um.updateState.value)
    }

    @Test fun downloadUrlResolutionAndEachVerification() {
        // For each bad archive this checks the error text, the exact path that was requested, and
        // the browser URL resolved from the same info.
        fun check(apk: ByteArray, url: String, error: String, path: String) {
            server.apk = apk
            assertEquals("Download failed: $error", downloadError(info(url)))
            assertEquals(path, server.server.takeRequest().path)
            um.openDownloadInBrowser(info(url))
            assertEquals(baseUrl.dropLast(1) + path, shadowOf(app).nextStartedActivity.dataString)
        }
        val stubApk = server.apk
        // A relative URL with no leading slash resolves against the base URL. Ten bytes trips the
        // size check.
        check(ByteArray(10), dl.drop(1), "Downloaded file is incomplete (10 bytes)", dl)
        // 1,100,000 zero bytes pass the size check but are not a ZIP.
        check(ByteArray(1_100_000), dl, "Corrupt download: file does not match APK/ZIP format", dl)
        // An absolute URL keeps its query string in both the request and the browser URL. The
        // stub's own APK is a ZIP whose manifest the package manager cannot parse.
        check(stubApk, "$baseUrl${dl.drop(1)}?v=9", "Android package manager could not parse APK manifest", "$dl?v=9")
        // A package name of the same length passes parsing and fails the package-name comparison.
        check(paddedAp("com.peltetia.teachez"), dl, "Package mismatch: expected com.peltetia.teacher, got com.peltetia.teachez", dl)
    }

    @Test fun downloadProgressFigures() {
        var chunked = false
        // Every download is throttled to 64 KB every 150 ms so that several progress states are
        // emitted. In chunked mode the body has no Content-Length, so the total size is unknown.
        intercept { r, res ->
            if (r.path != dl) res
            else (if (chunked) MockResponse().setChunkedBody(Buffer().write(server.apk), 64 * 1024) else res).throttleBody(64 * 1024, 150, MILLISECONDS)
        }
        val seen = mutableListOf<UpdateState.Downloading>()
        // This collects on Main while downloadError idles the main looper, keeping the Downloading
        // states it observes.
        val collector = CoroutineScope(Dispatchers.Main).launch { um.updateState.collect { if (it is UpdateState.Downloading) seen += it } }
        // This uses the same format as the progress text: bytes divided by 1048576, with two
        // decimals. For example, 1,200,000 bytes shows as 1.14 MB.
        fun mb(bytes: Long) = "%.2f MB".format(bytes / 1048576f)
        val size = server.apk.size.toLong()
        downloadError(info())
        // With a known size, the percentage is bytesDownloaded*100/size truncated to a whole
        // number, and the text reads "p% (x MB / y MB)".
        val known = seen.filter { it.totalBytes > 0 }
        assertTrue(known.toString(), known.any { it.progressPercent in 1..99 })
        for (d in known) {
            assertEquals((d.bytesDownloaded * 100 / size).toInt(), d.progressPercent)
            assertEquals("${d.progressPercent}% (${mb(d.bytesDownloaded)} / ${mb(size)})", d.progressText)
        }
        // The final known-size state is 100% with the downloaded bytes equal to the full APK size.
        assertEquals(UpdateState.Downloading(100, size, size, "100% (1.15 MB / 1.15 MB)"), known.last())
        seen.clear()
        chunked = true
        downloadError(info())
        // With no length, totalBytes is -1, the percentage stays 0, and the text shows only the
        // amount downloaded so far.
        val unknown = seen.filter { it.bytesDownloaded > 0 }
        assertTrue(unknown.toString(), unknown.size > 1)
        for (d in unknown) assertEquals(UpdateState.Downloading(0, d.bytesDownloaded, -1, "Downloading: ${mb(d.bytesDownloaded)}"), d)
        // The collector is cancelled so that it does not outlive the test.
        collector.cancel()
    }
}
