/*
 * Shared test helpers: waitUntil pumps the main looper while other threads work, the game property
 * and the setup and tapping shortcuts drive a GameViewModel as a user would, and
 * FreshViewModelFactory clears lifecycle's cached view model factory before each UI test.
 */
package com.bradelix.game

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.bradelix.game.model.GameMode
import com.bradelix.game.model.GameState
import com.bradelix.game.model.TurnPhase
import com.bradelix.game.viewmodel.GameViewModel
import com.bradelix.game.viewmodel.SeatUiKind
import org.junit.Assert.fail
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf

/** Runs the main looper's due work until [condition] holds, waiting on other threads (sockets, HTTP) meanwhile. */
fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The deadline is in wall-clock time because sockets and HTTP progress on real threads, not
    // looper time.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // idle runs only tasks already due on the main looper; it does not move the looper's clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // fail throws, which is the only way out of the loop other than the condition holding.
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        // A short real sleep gives network threads time to deliver the next update.
        Thread.sleep(10)
    }
}

/**
 * Throws when no game has started, so tests fail at once instead of carrying a null.
 */
val GameViewModel.game: GameState get() = uiState.value.game!!

/** Setup as a user makes it: seat 1 turned into a second local player, the CPU seat 2 removed, then start. */
fun GameViewModel.startTwoLocalPlayers(mode: GameMode = GameMode()) {
    goToSetup()
    updateSeat(1, uiState.value.setupSeats[1].copy(kind = SeatUiKind.LOCAL))
    removeSeat(2)
    updateMode { mode }
    startFromSetup()
}

/**
 * Seat 0 claims 0, seat 1 claims 1, then they alternate over 2..35 (seat 0 holds the even ids); every initial
 * army then goes on Frosthold (0) for seat 0 and on Farreef (35) for seat 1.
 */
fun GameViewModel.claimAndPlace() {
    (0 until 36).forEach { onTerritoryTapped(it) }
    // Placement taps alternate with the turn, so each tap goes to the territory of whoever is
    // placing now.
    while (game.phase == TurnPhase.PLACE_INITIAL) onTerritoryTapped(if (game.currentPlayerIndex == 0) 0 else 35)
}

/** Attacks [toId] from [fromId] until it falls. */
fun GameViewModel.attackUntilCaptured(fromId: Int, toId: Int) {
    // Each pass taps source then target, one attack per pass, until the current player owns the
    // target.
    while (game.ownerOf(toId) != game.currentPlayerIndex) {
        onTerritoryTapped(fromId)
        onTerritoryTapped(toId)
    }
}

/**
 * Robolectric makes a new Application for each test, but lifecycle keeps its first AndroidViewModelFactory, and so
 * an earlier test's Application, in a static: forget it before the activity starts.
 */
class FreshViewModelFactory : TestWatcher() {
    override fun starting(description: Description) {
        // Sets the private static _instance field to null by reflection, so the next factory
        // lookup creates one for the current Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}
