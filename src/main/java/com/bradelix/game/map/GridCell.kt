/*
 * Grid coordinate compared by value, so it can serve as a cellOwner key.
 */
package com.bradelix.game.map

data class GridCell(val col: Int, val row: Int)
