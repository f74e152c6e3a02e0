/*
 * Feeds the client's game states into the view model until collection stops.
 */
package com.bradelix.game.viewmodel

import com.bradelix.game.net.LanClient

internal suspend fun observeGameState(client: LanClient, model: GameViewModel) {
    client.gameState.collect(GoToJoinLanGameCollector(model))
}
