package com.bradelix.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.bradelix.game.map.GridCell
import com.bradelix.game.map.WorldMap
import com.bradelix.game.model.GameMode
import com.bradelix.game.ui.theme.continentBorderColor
import com.bradelix.game.viewmodel.AppScreen
import com.bradelix.game.viewmodel.GameViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GameScreenTest {
    @get:Rule(order = 0) val freshFactory = FreshViewModelFactory()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]

    /** Taps the board on grid cell ([col], [row]), laid out as WorldMapView lays out its 56 x 30 cells. */
    private fun tapCell(col: Int, row: Int) = rule.onNodeWithTag("board").performTouchInput {
        val cell = minOf(width / 56f, height / 30f)
        click(Offset((width - 56 * cell) / 2 + (col + 0.5f) * cell, (height - 30 * cell) / 2 + (row + 0.5f) * cell))
    }

    @Test fun aLocalTurnIsPlayedOnTheBoard() {
        rule.onNodeWithText("New game").performClick()
        rule.onAllNodesWithText("Local")[1].performClick()
        vm.removeSeat(2)
        rule.onNodeWithText("Start Game").performClick()
        rule.onNodeWithText("You's turn").assertIsDisplayed()

        tapCell(8, 8)   // Frosthold
        rule.onNodeWithText("Player 2's turn").assertIsDisplayed()
        assertEquals(0, vm.game.ownerOf(0))
        vm.claimAndPlace()

        rule.onNodeWithText("Turn 1 · reinforce · 6 armies to place", substring = true).assertIsDisplayed()
        vm.tradeCards(listOf(1, 2, 3))
        rule.onNodeWithText("You don't hold card 1").assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("You don't hold card 1").assertDoesNotExist()

        tapCell(8, 8)
        rule.onNodeWithText("Place armies on Frosthold").assertIsDisplayed()
        rule.onNodeWithText("−").performClick()
        rule.onNodeWithText("Confirm").performClick()
        assertEquals(23 + 5, vm.game.armiesAt(0))
        tapCell(8, 8)
        rule.onNodeWithText("Confirm").performClick()
        rule.onNodeWithText("End attack").performClick()
        rule.onNodeWithText("End turn").performClick()
        rule.onNodeWithText("Player 2's turn").assertIsDisplayed()
        rule.onNodeWithText("Leave").performClick()
        rule.onNodeWithText("Join LAN game").assertIsDisplayed()
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun landWithOceanToItsLeftHasACoastline() {
        rule.onNodeWithText("New game").performClick()
        rule.onNodeWithText("Start Game").performClick()
        val cell = WorldMap.cellOwner.keys.first { GridCell(it.col - 1, it.row) !in WorldMap.cellOwner }
        val board = rule.onNodeWithTag("board").captureToImage().asAndroidBitmap()
        val size = minOf(board.width / 56f, board.height / 30f)
        val x = (board.width - 56 * size) / 2 + cell.col * size
        val y = (board.height - 30 * size) / 2 + (cell.row + 0.5f) * size
        assertEquals(continentBorderColor.toArgb(), board.getPixel(x.toInt(), y.toInt()))
    }

    @Test fun aCpuTurnShowsNoMissionOrCardsOfTheCpu() {
        rule.onNodeWithText("New game").performClick()
        vm.removeSeat(2)
        vm.updateMode { it.copy(missionsEnabled = true) }
        rule.onNodeWithText("Start Game").performClick()
        rule.onNodeWithText("Your mission: ${vm.game.players[0].mission!!.description}").assertIsDisplayed()
        rule.onNodeWithText("Cards:").assertIsDisplayed()
        tapCell(8, 8)
        rule.onNodeWithText("Cobalt's turn").assertIsDisplayed()
        rule.onNodeWithText("Your mission", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Cards:").assertDoesNotExist()
    }

    @Test fun aTurnThatRunsOutPassesOnWithNoDialogLeft() {
        vm.startTwoLocalPlayers(GameMode(turnTimerSeconds = 30))
        vm.claimAndPlace()
        vm.onTerritoryTapped(0)
        vm.confirmArmiesDialog(6)
        vm.attackUntilCaptured(0, 1)
        val capture = vm.game.pendingCapture!!
        val left = vm.game.armiesAt(0)
        rule.onNodeWithText("Move more armies into Icemark").assertIsDisplayed()
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        rule.onNodeWithText("Player 2's turn").assertIsDisplayed()
        rule.onNodeWithText("Move more armies", substring = true).assertDoesNotExist()
        assertEquals(left - capture.minArmies, vm.game.armiesAt(0))

        vm.onTerritoryTapped(35)
        rule.onNodeWithText("Place armies on Farreef").assertIsDisplayed()
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        rule.onNodeWithText("You's turn").assertIsDisplayed()
        rule.onNodeWithText("Place armies on", substring = true).assertDoesNotExist()
    }

    /** Seat 0 takes seat 1's capital, the game's only other one. */
    private fun winByCapitals() {
        vm.startTwoLocalPlayers(GameMode(cardsEnabled = false, capitalsEnabled = true))
        vm.claimAndPlace()
        vm.onTerritoryTapped(0)
        vm.confirmArmiesDialog(6)
        vm.attackUntilCaptured(0, 1)
    }

    @Test fun aFinishedGameOpensGameOver() {
        winByCapitals()
        assertEquals(AppScreen.GAME_OVER, vm.uiState.value.screen)
        rule.onNodeWithText("You wins!").assertIsDisplayed()
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithText("Join LAN game").assertIsDisplayed()

        winByCapitals()
        rule.onNodeWithText("Play again").performClick()
        rule.onNodeWithText("New Game").assertIsDisplayed()
    }
}
