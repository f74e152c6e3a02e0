/*
 * Defines the message envelope for the LAN game and its payload types; each factory below builds a
 * message with a kind string and exactly one filled payload field, leaving the others null.
 */
package com.bradelix.game.net

import com.bradelix.game.model.GameState
import kotlinx.serialization.Serializable

/** Payload of a hello message. */
@Serializable
data class HelloPayload(val name: String)

/** Payload of a welcome message. */
@Serializable
data class WelcomePayload(val seatIndex: Int)

/** Message envelope; the field matching [kind] carries the payload. */
@Serializable
data class NetMessage(
    val kind: String,
    val hello: HelloPayload? = null,
    val welcome: WelcomePayload? = null,
    val lobby: LobbyState? = null,
    val action: NetAction? = null,
    val state: GameState? = null,
    val error: String? = null,
) {
    /**
     * Each factory pairs a fixed kind string with its own field, so callers never set the two by
     * hand; code that reads a message must match these exact strings.
     */
    companion object {
        fun hello(name: String) = NetMessage("hello", hello = HelloPayload(name))
        fun welcome(seatIndex: Int) = NetMessage("welcome", welcome = WelcomePayload(seatIndex))
        fun lobby(state: LobbyState) = NetMessage("lobby", lobby = state)
        fun action(action: NetAction) = NetMessage("action", action = action)
        fun state(state: GameState) = NetMessage("state", state = state)
        fun error(message: String) = NetMessage("error", error = message)
    }
}
