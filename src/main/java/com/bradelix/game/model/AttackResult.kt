package com.bradelix.game.model

import kotlinx.serialization.Serializable

/**
 * comparisons has no backing field, so it is never serialized; dice beyond the shorter list are
 * left unpaired.
 */
@Serializable
data class AttackResult(
    val attackerId: Int,
    val defenderId: Int,
    val fromId: Int,
    val toId: Int,

    val attackerDice: List<Int>,
    val defenderDice: List<Int>,

    val attackerLosses: Int,
    val defenderLosses: Int,

    val captured: Boolean,
    val seq: Int = 0,
) {
    // For each paired die, true if the attacker's roll beats the defender's (ties go to the defender).
    val comparisons: List<Boolean>
        get() = (0 until minOf(attackerDice.size, defenderDice.size))
            .map { attackerDice[it] > defenderDice[it] }
}
