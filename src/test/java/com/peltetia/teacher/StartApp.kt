/*
 * Starts the app for inspection rather than asserting anything. It starts the AttendanceServerStub
 * on loopback, points the app's API client at it before MainActivity launches, and prints every
 * text on the first screen. When Robolectric's native graphics mode is on, it also draws the
 * activity's window into a bitmap and writes it out as a PNG.
 */
package com.peltetia.teacher

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.peltetia.teacher.stubs.AttendanceServerStub
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the app as it runs here (README): the stand-in server on loopback, the app's server URL
 * set to it through the app's own setting, MainActivity from the manifest. Prints the texts of the
 * first screen and, when Robolectric's native graphics are on, saves target/start-screen.png.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    /**
     * Effects are scheduled on a StandardTestDispatcher, so queued effect work runs when the rule
     * advances it, for example during waitForIdle.
     */
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    @Test fun start() {
        val server = AttendanceServerStub()
        val url = server.start()
        ApplicationProvider.getApplicationContext<RenaissanceTeacherApp>().apiClient.updateBaseUrl(url)
        println("Stand-in attendance server: $url")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            println("First screen:")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            // Only the NATIVE graphics mode renders real pixels, so in every other mode the
            // screenshot is skipped.
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") scenario.onActivity {
                val view = it.window.decorView
                // The bitmap takes the decor view's laid-out width and height.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/start-screen.png")
                file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                println("Screenshot: ${file.absolutePath}")
            }
        }
        server.shutdown()
    }

    /**
     * This walks the unmerged tree depth-first, taking a node's editable text, then its text
     * values, then its children's texts. The filter applies only to the children's results, so
     * blank strings are dropped everywhere except on the root node itself.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }.filter { it.isNotBlank() }
}
