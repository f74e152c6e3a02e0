package com.bradelix.game.net

import com.bradelix.game.model.AiDifficulty
import com.bradelix.game.model.PlayerColor
import kotlinx.serialization.Serializable

/** One seat as seen in the lobby. */
@Serializable
data class LobbySeatView(
    val seatIndex: Int,
    val color: PlayerColor,
    val name: String,
    val kind: String,
    val aiDifficulty: AiDifficulty? = null,
)
