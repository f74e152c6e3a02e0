package com.bradelix.game.viewmodel

/**
 * Pantallas del flujo (una por pantalla de la app).
 */
enum class AppScreen { HOME, SETUP, LAN_HOST_LOBBY, LAN_JOIN, PLAYING, GAME_OVER, HOW_TO_PLAY, SETTINGS }
