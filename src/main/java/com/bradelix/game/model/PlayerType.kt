/*
 * Serializable kinds of player control: local human, remote human or AI.
 */
package com.bradelix.game.model

import kotlinx.serialization.Serializable

@Serializable
enum class PlayerType {
    HUMAN_LOCAL,
    HUMAN_REMOTE,
    AI
}
