package com.bradelix.game.model

import kotlinx.serialization.Serializable

/**
 * Configuration of a single seat.
 */
@Serializable
data class SeatConfig(
    val color: PlayerColor,
    val name: String,
    val type: PlayerType,
    val aiDifficulty: AiDifficulty? = null,
)
