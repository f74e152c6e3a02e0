/*
 * Serializable enum of turn phases, running from claiming through fortifying.
 */
package com.bradelix.game.model

import kotlinx.serialization.Serializable

@Serializable
enum class TurnPhase {
    CLAIM,
    PLACE_INITIAL,
    REINFORCE,
    ATTACK,
    FORTIFY,
}
