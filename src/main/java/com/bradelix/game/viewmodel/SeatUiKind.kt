/*
 * Lists the three ways a lobby seat can be filled, mapped to player types by SeatSetup.
 */
package com.bradelix.game.viewmodel

enum class SeatUiKind { LOCAL, AI, OPEN_LAN }
