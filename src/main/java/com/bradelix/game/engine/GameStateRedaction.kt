package com.bradelix.game.engine

import com.bradelix.game.model.GameState

/**
 * Missions are meant to stay secret, so the viewer only gets told its *own* mission —
 * other players' mission fields are nulled out in the copy it sees.
 */
fun GameState.redactedFor(viewerPlayerId: Int?): GameState {
    // Returns the same instance, with every mission visible.
    if (!config.mode.missionsEnabled) return this  // No missions to redact at all.
    // A null viewer gets every mission hidden.
    val redactedPlayers = players.map { player ->
        if (viewerPlayerId != null && player.id == viewerPlayerId) player
        else player.copy(mission = null)
    }
    return copy(players = redactedPlayers)
}
