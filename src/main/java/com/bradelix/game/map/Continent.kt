/*
 * Read-only value holding a continent's id, name, bonus army count and territory ids.
 */
package com.bradelix.game.map

data class Continent(
    val id: Int,
    val name: String,
    val bonusArmies: Int,
    val territoryIds: List<Int>
)
