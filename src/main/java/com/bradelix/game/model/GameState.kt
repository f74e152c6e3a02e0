package com.bradelix.game.model

/** Sentinel player id meaning no owner. */
const val NO_OWNER = -1

/** Sentinel territory id meaning no capital. */
const val NO_CAPITAL = -1
