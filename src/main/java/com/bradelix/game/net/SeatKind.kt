package com.bradelix.game.net

/** Who occupies a seat. */
enum class SeatKind { HOST, AI, OPEN, REMOTE }
