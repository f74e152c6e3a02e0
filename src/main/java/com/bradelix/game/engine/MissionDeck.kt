package com.bradelix.game.engine

import com.bradelix.game.map.WorldMap
import com.bradelix.game.model.Mission
import com.bradelix.game.model.MissionKind
import com.bradelix.game.model.Player
import kotlin.random.Random

object MissionDeck {
    /**
     * Builds a shuffled pool of secret missions, then deals one to each player such that no player
     * ever draws a mission targeting themselves (ELIMINATE_PLAYER).
     */
    fun buildMissions(players: List<Player>, rng: Random): List<Mission> {
        val continents = WorldMap.continents

        val pool = mutableListOf<Mission>()
        pool.add(Mission("m_conquer24", MissionKind.CONQUER_TERRITORY_COUNT, description = "Conquer 24 territories.", territoryCount = 24))
        pool.add(Mission("m_conquer18hold2", MissionKind.CONQUER_TERRITORY_COUNT, description = "Conquer 18 territories, with at least 2 armies stationed on each.", territoryCount = 18, minArmiesEach = 2))

        // Continent index pairs for the "conquer both" missions.
        val continentPairs = listOf(
            0 to 1,
            0 to 4,
            2 to 3,
            4 to 5,
            4 to 2,
            1 to 3,
            0 to 3,
            5 to 3,
        )
        // The index only makes ids unique (m_combo_0..7). The pair values must be valid indices
        // into continents.
        for ((index, pair) in continentPairs.withIndex()) {
            pool.add(Mission(
                id = "m_combo_$index",
                kind = MissionKind.CONQUER_CONTINENTS,
                continentA = pair.first,
                continentB = pair.second,
                description = "Conquer both ${continents[pair.first].name} and ${continents[pair.second].name}.",
            ))
        }

        // With fewer than 3 players there are no elimination missions at all.
        if (players.size >= 3) {
            for (player in players) {
                pool.add(Mission("m_elim_${player.id}", MissionKind.ELIMINATE_PLAYER, targetPlayerId = player.id, description = "Eliminate ${player.name}'s forces completely."))
            }
        }

        // Shuffle before dealing. Players then draw in list order from the front of the pool.
        pool.shuffle(rng)

        val assigned = mutableSetOf<String>()
        val dealt = mutableListOf<Mission>()
        for (player in players) {
            // Skips missions already dealt and the player's own elimination mission. The pool
            // holds at least 10 more missions than are dealt, so first() always finds one.
            val chosen = pool.first { it.id !in assigned && !(it.kind == MissionKind.ELIMINATE_PLAYER && it.targetPlayerId == player.id) }
            assigned.add(chosen.id)
            dealt.add(chosen)
        }

        return dealt
    }
}

/**
 * Stands in when a player's mission target was eliminated by someone else, so they still have
 * *some* goal to aim at.
 */
val FALLBACK_MISSION = Mission(
    id = "m_fallback24",
    kind = MissionKind.CONQUER_TERRITORY_COUNT,
    description = "Your original target was eliminated by someone else — conquer 24 territories instead.",
    territoryCount = 24,
)
