package com.bradelix.game.net

/**
 * Lifecycle of a multiplayer session from the local device's point of view.
 */
enum class ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    IN_LOBBY,
    IN_GAME,
    ERROR,
}
