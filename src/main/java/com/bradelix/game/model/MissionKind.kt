package com.bradelix.game.model

import kotlinx.serialization.Serializable

/**
 * Serialized by name, so renaming a constant breaks previously stored missions.
 */
@Serializable
enum class MissionKind {
    CONQUER_TERRITORY_COUNT,  // Conquer N territories each with ≥ M armies
    CONQUER_CONTINENTS,        // Conquer two specific continents
    ELIMINATE_PLAYER           // Eliminate a specific target player
}
