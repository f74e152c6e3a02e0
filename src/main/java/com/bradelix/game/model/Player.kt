/*
 * Holds one player's identity, color, controller type, optional AI difficulty, alive flag, held
 * cards and mission as an immutable, serializable value.
 */
package com.bradelix.game.model

import kotlinx.serialization.Serializable

@Serializable
data class Player(
    val id: Int,
    val name: String,
    val color: PlayerColor,
    val type: PlayerType,
    val aiDifficulty: AiDifficulty? = null,
    val isAlive: Boolean = true,
    val cards: List<Card> = emptyList(),
    val mission: Mission? = null,
    val missionFallback: Boolean = false
)
