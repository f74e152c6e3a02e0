/*
 * Copies each lobby snapshot the server emits into the UI state, leaving every other field
 * unchanged.
 */
package com.bradelix.game.viewmodel

import com.bradelix.game.net.LanServer
import kotlinx.coroutines.flow.update

internal suspend fun GameViewModel.lobbyStateWatch(server: LanServer) {
    server.lobbyState.collect { lobby ->
        _uiState.update { it.copy(lobby = lobby) }
    }
}
