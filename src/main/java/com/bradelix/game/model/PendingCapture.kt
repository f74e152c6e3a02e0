package com.bradelix.game.model

import kotlinx.serialization.Serializable

/**
 * Capture awaiting the choice of how many armies to move, between [minArmies] and [maxArmies].
 */
@Serializable
data class PendingCapture(
    val attackerId: Int,
    val fromId: Int,
    val toId: Int,
    val minArmies: Int,
    val maxArmies: Int,
)
