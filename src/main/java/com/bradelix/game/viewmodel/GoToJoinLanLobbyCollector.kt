/*
 * Mirrors each lobby state a flow emits into the UI state, and a null emission clears the shown
 * lobby.
 */
package com.bradelix.game.viewmodel

import com.bradelix.game.net.LobbyState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GoToJoinLanLobbyCollector(val model: GameViewModel) : FlowCollector<LobbyState?> {
    override suspend fun emit(value: LobbyState?) = model._uiState.update { it.copy(lobby = value) }
}
