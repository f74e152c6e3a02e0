/*
 * Decides whether a player's secret mission is met by branching on its kind and reading territory
 * ownership and army counts from the state; a player without a mission never completes.
 */
package com.bradelix.game.engine

import com.bradelix.game.model.GameState
import com.bradelix.game.model.MissionKind
import com.bradelix.game.model.Player

object MissionEvaluator {
    fun isComplete(state: GameState, player: Player): Boolean {
        val mission = player.mission ?: return false
        return when (mission.kind) {
            MissionKind.CONQUER_TERRITORY_COUNT -> {
                val owned = state.territoriesOwnedBy(player.id)
                // A missing territoryCount becomes Int.MAX_VALUE, so that mission can never count
                // as enough.
                val enough = owned.size >= (mission.territoryCount ?: Int.MAX_VALUE)
                val guarded = owned.all { (state.armiesAt(it) >= mission.minArmiesEach) }
                enough && guarded
            }
            MissionKind.CONQUER_CONTINENTS -> {
                val a = mission.continentA?.let { state.ownsWholeContinent(player.id, it) } ?: true
                val b = mission.continentB?.let { state.ownsWholeContinent(player.id, it) } ?: true
                a && b
            }
            MissionKind.ELIMINATE_PLAYER -> {
                val targetId = mission.targetPlayerId ?: return false
                // Looks the target up by list index, so an id outside players yields false.
                val target = state.players.getOrNull(targetId)
                target != null && !target.isAlive
            }
        }
    }
}
