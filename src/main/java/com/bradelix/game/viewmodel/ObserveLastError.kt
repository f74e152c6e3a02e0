/*
 * Feeds the client's last error into the view model until collection stops.
 */
package com.bradelix.game.viewmodel

import com.bradelix.game.net.LanClient

internal suspend fun observeLastError(client: LanClient, model: GameViewModel) {
    client.lastError.collect(GoToJoinLanErrorCollector(model))
}
