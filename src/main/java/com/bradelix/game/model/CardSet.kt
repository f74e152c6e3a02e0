/*
 * Serializable group of cards held as a list of card ids; empty or repeated ids are not rejected.
 */
package com.bradelix.game.model

import kotlinx.serialization.Serializable

@Serializable
data class CardSet(val cardIds: List<Int>)
