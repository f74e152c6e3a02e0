/*
 * Computes a player's base reinforcements: owned territories divided by three, at least three,
 * plus every fully owned continent's bonus.
 */
package com.bradelix.game.engine

import com.bradelix.game.map.WorldMap
import com.bradelix.game.model.GameState

object Reinforcements {
    fun baseCount(state: GameState, playerId: Int): Int {
        val territories = state.territoriesOwnedBy(playerId).size
        // Example: 11 territories gives 3, and 14 gives 4.
        var count = maxOf(3, territories / 3)
        for (continent in WorldMap.continents) {
            if (state.ownsWholeContinent(playerId, continent.id)) {
                count += continent.bonusArmies
            }
        }
        return count
    }
}
