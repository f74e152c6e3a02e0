package com.bradelix.game.ui.map

/**
 * Visible only inside this file; as a data class, equality and hashing compare all three fields.
 */
private data class BoardMetrics(val cellSize: Float, val originX: Float, val originY: Float)
