/*
 * Feeds the client's connection status into the view model until collection stops.
 */
package com.bradelix.game.viewmodel

import com.bradelix.game.net.LanClient

internal suspend fun observeConnectionStatus(client: LanClient, model: GameViewModel) {
    client.status.collect(GoToJoinLanStatusCollector(model))
}
