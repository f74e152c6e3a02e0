/*
 * Serializable enum of the four symbols a Card can carry, including WILD.
 */
package com.bradelix.game.model

import kotlinx.serialization.Serializable

@Serializable
enum class CardSymbol { INFANTRY, CAVALRY, ARTILLERY, WILD }
