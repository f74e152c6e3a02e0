/*
 * Feeds the client's seat index into the view model until collection stops.
 */
package com.bradelix.game.viewmodel

import com.bradelix.game.net.LanClient

internal suspend fun observeMySeatIndex(client: LanClient, model: GameViewModel) {
    client.mySeatIndex.collect(GoToJoinLanSeatCollector(model))
}
