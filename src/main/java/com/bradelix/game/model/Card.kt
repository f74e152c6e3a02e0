/*
 * Serializable card record with an id, a symbol and a territory id that may be null.
 */
package com.bradelix.game.model

import kotlinx.serialization.Serializable

@Serializable
data class Card(
    val id: Int,
    val territoryId: Int?,
    val symbol: CardSymbol,
)
