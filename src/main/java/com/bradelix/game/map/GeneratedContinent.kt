/*
 * Continent fields without an id; data-class equality compares name, bonus and territory list.
 */
package com.bradelix.game.map

data class GeneratedContinent(
    val name: String,
    val bonusArmies: Int,
    val territoryIds: List<Int>
)
