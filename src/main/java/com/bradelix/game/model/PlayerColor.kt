/*
 * Enumerates the six serializable player colors.
 */
package com.bradelix.game.model

import kotlinx.serialization.Serializable

@Serializable
enum class PlayerColor {
    CRIMSON,
    COBALT,
    MOSS,
    AMBER,
    VIOLET,
    SLATE;

    /**
     * Title-cases the constant name; for example, COBALT becomes "Cobalt".
     */
    val displayName: String get() = name.lowercase().replaceFirstChar { it.uppercase() }
}
