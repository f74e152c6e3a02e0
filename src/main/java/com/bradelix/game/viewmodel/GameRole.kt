package com.bradelix.game.viewmodel

/**
 * This device's role in the game: local only, LAN host or LAN client.
 */
enum class GameRole { LOCAL_ONLY, LAN_HOST, LAN_CLIENT }
