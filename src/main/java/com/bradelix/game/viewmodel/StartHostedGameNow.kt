/*
 * Locks the server's seats, starts a new engine game in the current mode, switches to the playing
 * screen, then commits that state and runs any AI turns.
 */
package com.bradelix.game.viewmodel

import com.bradelix.game.engine.GameEngine
import com.bradelix.game.model.GameConfig
import com.bradelix.game.net.LanServer
import kotlinx.coroutines.flow.update
import kotlin.random.Random

internal suspend fun GameViewModel.startHostedGameNow(server: LanServer) {
    val seats = server.lockSeatsForStart().map { it.toSeatConfig() }
    val config = GameConfig(seats = seats, mode = _uiState.value.mode)
    // Seeded from the nanosecond clock and stored on the view model, so each hosted start gets a
    // fresh sequence.
    rng = Random(System.nanoTime())
    val state = GameEngine.startGame(config, rng)
    _uiState.update {
        it.copy(screen = AppScreen.PLAYING)
    }
    commit(state)
    maybeRunAiTurns()
}
