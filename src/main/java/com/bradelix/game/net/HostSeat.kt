/*
 * Holds one host-side seat and turns it into a lobby view that omits the connection id.
 */
package com.bradelix.game.net

import com.bradelix.game.model.AiDifficulty
import com.bradelix.game.model.PlayerColor

/** A seat managed by the host. */
data class HostSeat(
    val color: PlayerColor,
    val name: String,
    val kind: SeatKind,
    val aiDifficulty: AiDifficulty? = null,
    val connectionId: Int? = null,
) {
    /**
     * The caller supplies the seat's position as index, and the kind is passed on as its name in
     * lowercase.
     */
    fun toView(index: Int): LobbySeatView = LobbySeatView(index, color, name, kind.name.lowercase(), aiDifficulty)
}
