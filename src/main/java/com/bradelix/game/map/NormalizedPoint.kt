package com.bradelix.game.map

/**
 * A point on the board, with x and y as fractions (0..1) of its width and height.
 */
data class NormalizedPoint(val x: Float, val y: Float)
