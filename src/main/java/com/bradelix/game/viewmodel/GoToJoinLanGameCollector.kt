/*
 * Pushes each non-null game state a flow emits into the UI state and picks the screen from its
 * winner.
 */
package com.bradelix.game.viewmodel

import com.bradelix.game.model.GameState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GoToJoinLanGameCollector(val model: GameViewModel) : FlowCollector<GameState?> {
    override suspend fun emit(value: GameState?) {
        // A null game leaves the current screen and game untouched instead of clearing them.
        if (value == null) return
        model._uiState.update {
            it.copy(
                screen = if (value.winnerId != null) AppScreen.GAME_OVER else AppScreen.PLAYING,
                game = value,
            )
        }
    }
}
