package com.bradelix.game.model

import kotlinx.serialization.Serializable

/**
 * Optional game rules. Cards default to on; missions and capitals default to off.
 * [turnTimerSeconds] is null when turns are untimed. All fields serialize for the wire.
 */
@Serializable
data class GameMode(
    val cardsEnabled: Boolean = true,
    val missionsEnabled: Boolean = false,
    val capitalsEnabled: Boolean = false,
    val turnTimerSeconds: Int? = null,
)
