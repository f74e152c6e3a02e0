package com.bradelix.game.ui.map

/**
 * As a data class, equality and hashing compare all three fields.
 */
data class BoardMetrics(val cellSize: Float, val originX: Float, val originY: Float)
