package com.bradelix.game.viewmodel

/**
 * The screens of the flow (one per screen of the app).
 */
enum class AppScreen { HOME, SETUP, LAN_HOST_LOBBY, LAN_JOIN, PLAYING, GAME_OVER, HOW_TO_PLAY, SETTINGS }
