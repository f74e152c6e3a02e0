/*
 * Feeds the client's discovered host lists into the view model until collection stops.
 */
package com.bradelix.game.viewmodel

import com.bradelix.game.net.LanClient

internal suspend fun observeDiscoveredHosts(client: LanClient, model: GameViewModel) {
    client.discoveredHosts.collect(GoToJoinLanHostsCollector(model))
}
