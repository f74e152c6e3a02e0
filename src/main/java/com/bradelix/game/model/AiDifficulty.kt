/*
 * Declares a serializable enum of three AI difficulty levels: EASY, MEDIUM and HARD.
 */
package com.bradelix.game.model

import kotlinx.serialization.Serializable

@Serializable
enum class AiDifficulty { EASY, MEDIUM, HARD }
