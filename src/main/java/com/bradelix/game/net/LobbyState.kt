/*
 * Serializable lobby snapshot holding the seat list, game mode and started flag.
 */
package com.bradelix.game.net

import com.bradelix.game.model.GameMode
import kotlinx.serialization.Serializable

/**
 * When started is omitted, it defaults to false, so the game reads as not started.
 */
@Serializable
data class LobbyState(
    val seats: List<LobbySeatView>,
    val mode: GameMode,
    val started: Boolean = false,
)
