/*
 * Holds one seat's lobby choices and converts them into the engine's seat configuration when a
 * game starts.
 */
package com.bradelix.game.viewmodel

import com.bradelix.game.model.AiDifficulty
import com.bradelix.game.model.PlayerColor
import com.bradelix.game.model.PlayerType
import com.bradelix.game.model.SeatConfig

/** Per-seat configuration chosen in the lobby. */
data class SeatSetup(
    val color: PlayerColor,
    val name: String,
    val kind: SeatUiKind,
    val aiDifficulty: AiDifficulty = AiDifficulty.MEDIUM,
) {
    fun toSeatConfig(): SeatConfig {
        val type = when (kind) {
            SeatUiKind.LOCAL -> PlayerType.HUMAN_LOCAL
            SeatUiKind.AI -> PlayerType.AI
            SeatUiKind.OPEN_LAN -> PlayerType.AI // open LAN seats default to AI
        }
        // Difficulty is kept only for AI seats; LOCAL and OPEN_LAN seats get null, so an OPEN_LAN
        // seat becomes an AI player with no difficulty set.
        return SeatConfig(
            color = color,
            name = name,
            type = type,
            aiDifficulty = if (kind == SeatUiKind.AI) aiDifficulty else null,
        )
    }
}
