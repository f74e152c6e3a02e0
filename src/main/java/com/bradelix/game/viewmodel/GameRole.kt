package com.bradelix.game.viewmodel

/**
 * Rol de esta máquina en la partida: solo local, anfitrión LAN o cliente LAN.
 */
enum class GameRole { LOCAL_ONLY, LAN_HOST, LAN_CLIENT }
