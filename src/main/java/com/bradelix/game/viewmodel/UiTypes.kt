package com.bradelix.game.viewmodel

import com.bradelix.game.model.GameState
import com.bradelix.game.model.PlayerColor
import com.bradelix.game.model.PlayerType

/** Default display name for a seat, derived from its index, kind and color. */
fun defaultSeatName(index: Int, kind: SeatUiKind, color: PlayerColor): String = when (kind) {
    // Index 2 becomes "Player 3", because seats count from one.
    SeatUiKind.LOCAL -> if (index == 0) "You" else "Player ${index + 1}"
    SeatUiKind.AI -> color.displayName
    SeatUiKind.OPEN_LAN -> "Open seat"
}

/** True when [name] equals the default name of any seat kind at [index] for [color]. */
fun isDefaultSeatName(index: Int, name: String, color: PlayerColor): Boolean =
    SeatUiKind.entries.any { name == defaultSeatName(index, it, color) }

/** Whether the local user may act on [state] for their controlled player. */
fun isTurnInteractive(role: GameRole, myPlayerId: Int?, state: GameState): Boolean = when (role) {
    // Local play allows any non-AI current player.
    GameRole.LOCAL_ONLY -> state.currentPlayer.type != PlayerType.AI
    // LAN roles compare this device's player id with the current player index. A null id never
    // allows input.
    GameRole.LAN_HOST, GameRole.LAN_CLIENT -> myPlayerId != null && state.currentPlayerIndex == myPlayerId
}
