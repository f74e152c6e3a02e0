package com.bradelix.game.viewmodel

import com.bradelix.game.net.LanServer

internal suspend fun GameViewModel.incomingActionWatch(server: LanServer) {
    // Actions are applied one at a time, in arrival order.
    server.incomingActions.collect { action ->
        // Apply each action received from the server.
        applyLocally(action)
    }
}
