/*
 * Records each emitted seat index as the player id in two places, the view model's myPlayerId
 * field and its UI state, so both hold the same value.
 */
package com.bradelix.game.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GoToJoinLanSeatCollector(val model: GameViewModel) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        model.myPlayerId = value
        model._uiState.update { it.copy(myPlayerId = value) }
    }
}
