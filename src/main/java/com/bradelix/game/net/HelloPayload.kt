package com.bradelix.game.net

import kotlinx.serialization.Serializable

/** Greeting payload carrying the player's name. */
@Serializable
data class HelloPayload(val name: String)
