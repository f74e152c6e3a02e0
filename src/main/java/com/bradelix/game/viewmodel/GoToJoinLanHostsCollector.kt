/*
 * Replaces the UI state's discovered hosts with each list a flow emits, so an empty list shows no
 * hosts.
 */
package com.bradelix.game.viewmodel

import com.bradelix.game.net.DiscoveredHost
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GoToJoinLanHostsCollector(val model: GameViewModel) : FlowCollector<List<DiscoveredHost>> {
    override suspend fun emit(value: List<DiscoveredHost>) = model._uiState.update {
        it.copy(discoveredHosts = value)
    }
}
