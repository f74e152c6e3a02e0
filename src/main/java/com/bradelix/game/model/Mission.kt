/*
 * Describes one mission as serializable data, where kind decides which optional target fields
 * carry values.
 */
package com.bradelix.game.model

import kotlinx.serialization.Serializable

/**
 * Target fields default to null, except minArmiesEach, which defaults to 1.
 */
@Serializable
data class Mission(
    val id: String,
    val kind: MissionKind,
    // CONQUER_CONTINENTS
    val continentA: Int? = null,
    val continentB: Int? = null,
    // CONQUER_TERRITORY_COUNT
    val territoryCount: Int? = null,
    val minArmiesEach: Int = 1,
    // ELIMINATE_PLAYER
    val targetPlayerId: Int? = null,
    val description: String
)
