/*
 * Copies each connection status a flow emits into the UI state's joinStatus, replacing the
 * previous value.
 */
package com.bradelix.game.viewmodel

import com.bradelix.game.net.ConnectionStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GoToJoinLanStatusCollector(val model: GameViewModel) : FlowCollector<ConnectionStatus> {
    override suspend fun emit(value: ConnectionStatus) = model._uiState.update { it.copy(joinStatus = value) }
}
