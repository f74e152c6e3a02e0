/*
 * Serializable game setup whose constructor rejects invalid seat lists with
 * IllegalArgumentException.
 */
package com.bradelix.game.model

import kotlinx.serialization.Serializable

@Serializable
data class GameConfig(
    val seats: List<SeatConfig>,
    val mode: GameMode
) {
    init {
        require(seats.size in 2..6) { "Global Conquest supports 2-6 players, got ${seats.size}" }
        // Colors are collected into a set, so any repeated color makes it smaller than the seat
        // count.
        require(seats.map { it.color }.toSet().size == seats.size) { "Player colors must be unique" }
    }
}
