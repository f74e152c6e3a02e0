@file:JvmName("MissionDeckKt")

package com.bradelix.game.engine

import com.bradelix.game.model.Mission
import com.bradelix.game.model.MissionKind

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
