/*
 * Checks the home screen's entries and the How to play screen's navigation on a portrait
 * phone-sized screen under Robolectric; FreshViewModelFactory runs before the activity rule so
 * each test's activity gets a view model built for its own Application.
 */
package com.bradelix.game

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule(order = 0) val freshFactory = FreshViewModelFactory()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnHomeWithItsFourWaysIn() {
        rule.onNodeWithText("Global Conquest").assertIsDisplayed()
        listOf("New game", "Join LAN game", "How to play", "Settings").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
    }

    @Test fun howToPlayOpensFromHomeAndBackReturns() {
        rule.onNodeWithText("How to play").performClick()
        rule.onNodeWithText("Reinforce").assertIsDisplayed()
        // assertExists only needs the node in the tree, so it passes even when Winning is scrolled
        // out of view on this screen size.
        rule.onNodeWithText("Winning").assertExists()
        // The back button has no text and is found by its content description.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("New game").assertIsDisplayed()
    }
}
