/*
 * Feeds the client's lobby state into the view model until collection stops.
 */
package com.bradelix.game.viewmodel

import com.bradelix.game.net.LanClient

internal suspend fun observeLobbyState(client: LanClient, model: GameViewModel) {
    client.lobbyState.collect(GoToJoinLanLobbyCollector(model))
}
