package com.bradelix.game.ui.theme

import androidx.compose.ui.graphics.Color
import com.bradelix.game.model.PlayerColor

/** The colour a player's territories, dice and dots are drawn in. */
fun colorFor(color: PlayerColor): Color = when (color) {
    PlayerColor.CRIMSON -> Color(0xFFC62828)
    PlayerColor.COBALT -> Color(0xFF1E56C8)
    PlayerColor.MOSS -> Color(0xFF5B7F2A)
    PlayerColor.AMBER -> Color(0xFFE6A100)
    PlayerColor.VIOLET -> Color(0xFF8E44C9)
    PlayerColor.SLATE -> Color(0xFF5F6F80)
}

/** Muted tints, one a continent, for land nobody owns yet. */
private val unclaimedTints = listOf(
    Color(0xFF8FA3A8), Color(0xFF9BA883), Color(0xFFB0A080),
    Color(0xFFB59A74), Color(0xFFA3928F), Color(0xFF86A59A),
)

fun unclaimedColorFor(continentId: Int): Color = unclaimedTints[continentId.mod(unclaimedTints.size)]

val oceanColor = Color(0xFF16324F)
val territoryBorderColor = Color(0x59000000)
val continentBorderColor = Color(0xFFF2EBD9)
val selectionHighlight = Color(0xFFFFEB3B)
