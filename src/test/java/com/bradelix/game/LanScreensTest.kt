/*
 * Drives MainActivity's Compose screens through hosting a LAN game and joining one by address, on
 * a landscape phone-sized screen under Robolectric. FreshViewModelFactory must run before the
 * compose rule starts the activity, hence the rule order, so the activity's view model is built
 * for this test's Application.
 */
package com.bradelix.game

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w891dp-h411dp")   // a phone in landscape: every seat control of the setup in view
class LanScreensTest {
    /**
     * Order 0 clears the cached view model factory before order 1 launches the activity.
     */
    @get:Rule(order = 0) val freshFactory = FreshViewModelFactory()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun aSetupWithAnOpenSeatHostsALobbyThatStartsTheGame() {
        rule.onNodeWithText("New game").performClick()
        // More than one node shows the text LAN; the second is the one this test clicks.
        rule.onAllNodesWithText("LAN")[1].performClick()
        rule.onNodeWithText("Host LAN Game").performClick()
        rule.onNodeWithText("Hosting a LAN Game").assertIsDisplayed()
        rule.onNodeWithText("You (host)").assertIsDisplayed()
        rule.onNodeWithText("Open — waiting for a player").assertIsDisplayed()
        rule.onNodeWithText("Start Game").performClick()
        // The host's default name is You, and the turn label appends 's turn to the player name as
        // it is.
        rule.onNodeWithText("You's turn").assertIsDisplayed()
    }

    @Test fun joiningByAddressNeedsAPortNumberAndShowsTheConnectionError() {
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens there and
        // the connect attempt must fail.
        val port = ServerSocket(0).use { it.localPort }
        rule.onNodeWithText("Join LAN game").performClick()
        rule.onNodeWithText("Address").performTextInput("127.0.0.1")
        // A port that is not a number keeps Connect disabled.
        rule.onNodeWithText("Port").performTextInput("abc")
        rule.onNodeWithText("Connect").assertIsNotEnabled()
        // The typed port is now the field's displayed text, so the field is found by it to clear
        // it.
        rule.onNodeWithText("abc").performTextClearance()
        // 70000 is above the highest TCP port, 65535, so Connect stays disabled.
        rule.onNodeWithText("Port").performTextInput("70000")
        rule.onNodeWithText("Connect").assertIsNotEnabled()
        rule.onNodeWithText("70000").performTextClearance()
        rule.onNodeWithText("Port").performTextInput("$port")
        rule.onNodeWithText("Connect").assertIsEnabled().performClick()
        // The connection is attempted off the main thread; the error text is waited for for up to
        // 10 seconds of real time.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Couldn't connect", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Status: error").assertIsDisplayed()
    }
}
