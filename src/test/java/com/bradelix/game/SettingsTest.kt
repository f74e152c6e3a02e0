/*
 * Tests the Settings screen: the vibration switch must persist beyond the screen's own view model,
 * and the update check must fetch release info over HTTP, download the APK into the cache and
 * start the installer through a FileProvider URI. serve starts a JDK HttpServer on the fixed
 * loopback address the app asks, answering latest.json with a chosen version and update.apk with
 * fixed bytes; the installed version is 1.0.0. Network work runs off the main thread, so results
 * are awaited with waitForText, and the server is stopped after every test.
 */
package com.bradelix.game

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bradelix.game.viewmodel.GameViewModel
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    @get:Rule(order = 0) val freshFactory = FreshViewModelFactory()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Null until serve runs, so tests that never start a server are still safe to tear down.
     */
    private var server: HttpServer? = null
    /**
     * The exact bytes served as update.apk, compared byte for byte with the downloaded file.
     */
    private val apk = byteArrayOf(0x50, 0x4b, 3, 4)

    /** Plays the release server on the address the manifest names, publishing [version]. */
    private fun serve(version: String) {
        // Backlog 0 leaves the queue length to the system default; the fixed port means only one
        // server can run at a time.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply {
            createContext("/latest.json") { ex ->
                val body = """{"versionName":"$version","notes":"Faster dice","apkUrl":"update.apk"}""".toByteArray()
                // The length is sent in the headers before the body is written, and closing the
                // stream ends the exchange.
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            createContext("/update.apk") { ex -> ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) } }
            start()
        }
    }

    /**
     * stop(0) stops the server without waiting for open exchanges, so the port is free for the
     * next test.
     */
    @After fun stopServer() { server?.stop(0) }

    /**
     * Matches substrings and waits up to 10 seconds of real time for text produced by background
     * HTTP work.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun vibrationTurnedOffStaysOffForANewViewModel() {
        rule.onNodeWithText("Settings").performClick()
        // onNode needs exactly one match, so this relies on the vibration switch being the only
        // toggleable on the screen; one click turns it off.
        rule.onNode(isToggleable()).performClick().assertIsOff()
        // A new view model reads the setting back, which only passes if the off state was saved
        // outside the screen's view model.
        assertFalse(GameViewModel(app).uiState.value.vibrationEnabled)
    }

    @Test fun aNewerReleaseIsShownDownloadedAndHandedToTheInstaller() {
        serve("1.1.0")
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Installed version: 1.0.0").assertExists()
        rule.onNodeWithText("Check for updates").performClick()
        waitForText("Version 1.1.0 is available")
        rule.onNodeWithText("Faster dice").assertExists()
        rule.onNodeWithText("Download and install").performClick()
        waitForText("Downloaded — tap to install")

        // The download is written under the app cache, in updates/update.apk.
        assertArrayEquals(apk, File(app.cacheDir, "updates/update.apk").readBytes())
        // Robolectric records started activities; nextStartedActivity takes the oldest one not yet
        // read.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.bradelix.game.fileprovider/updates/update.apk", install.data.toString())
        // Only the read-permission bit is checked, so other flags on the intent may vary.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Tapping the downloaded row starts the same install URI again.
        rule.onNodeWithText("Downloaded — tap to install").performClick()
        assertEquals(install.data, shadowOf(app).nextStartedActivity.data)
    }

    @Test fun theSameVersionIsUpToDateAndNoServerIsAFailure() {
        rule.onNodeWithText("Settings").performClick()
        // No server is running yet, so the first check fails to connect.
        rule.onNodeWithText("Check for updates").performClick()
        waitForText("Couldn't reach the update server.")
        serve("1.0.0")
        rule.onNodeWithText("Check for updates").performClick()
        // The served version equals the installed 1.0.0, so no download is offered.
        waitForText("Up to date (latest: 1.0.0)")
    }
}
